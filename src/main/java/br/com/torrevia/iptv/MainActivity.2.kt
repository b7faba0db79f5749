/*
 * Composable gates that pick the screen for a ready session, each drawing on the AppContainer's
 * repositories. While a credential is pending or an account has expired they show WelcomeScreen
 * with a status line. Otherwise they show MainShell, wiring its callbacks to the session, content
 * and device repositories. A warm-up surface is attached to the shared player beforehand.
 */
package br.com.torrevia.iptv

import android.os.Build
import android.view.SurfaceView
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.util.UnstableApi
import br.com.torrevia.iptv.core.provisioning.SessionAccessGate
import br.com.torrevia.iptv.core.provisioning.SessionUiState
import br.com.torrevia.iptv.core.provisioning.sessionAccessGate
import br.com.torrevia.iptv.core.update.AppUpdateOverlay
import br.com.torrevia.iptv.feature.auth.TrialSignupScreen
import br.com.torrevia.iptv.feature.auth.WelcomeScreen
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.delay

@Composable
private fun AwaitingCredentialGate(container: AppContainer, session: SessionUiState.Ready) {
    // The message only depends on isTrial; both variants report that the app is connecting to the
    // server.
    WelcomeScreen(
        repository = container.sessionRepository,
        message =
            if (session.state.isTrial) {
                "Conta de teste ativa. Conectando ao servidor…"
            } else {
                "Conta ativa. Conectando ao servidor…"
            },
    )
}

@Composable
private fun ReadyCatalogGate(container: AppContainer, session: SessionUiState.Ready) {
        // Runs in the same composition as MainShell, so the player gets a surface bound before the
        // shell renders.
        PlayerPrewarm(container)

        // The activate and refresh lambdas end in Unit so the callbacks return Unit whatever the
        // repository calls return.
        MainShell(
            state = session.state,
            activate = {
                container.sessionRepository.activateInvitationCode(it)
                Unit
            },
            refresh = {
                container.sessionRepository.refresh(force = true)
                Unit
            },
            repository = container.contentRepository,
            playQrEligibility = container.deviceRepository::qrEligibility,
            purchaseQrCode = container.deviceRepository::purchaseQrCode,
            logout = {
                container.stopPlayerIfInitialized()
                container.sessionRepository.logout()
            },
            playerSurfaceFactory = { modifier, onReady ->
                PlayerSurfaceView(
                    player = container.player,
                    modifier = modifier,
                    onSurfaceReady = onReady,
                )
            },
        )
}

@Composable
private fun ExpiredAccountGate(container: AppContainer, session: SessionUiState.Ready) {
    // When the session carries no reason, a fixed expiry text is shown instead.
    WelcomeScreen(
        repository = container.sessionRepository,
        message = session.state.reason ?: "Renovação expirada",
    )
}

@OptIn(UnstableApi::class)
@Composable
private fun PlayerPrewarm(container: AppContainer) {
    val context = LocalContext.current
    // Keyed on container, so a new SurfaceView is made only when the container changes; this view
    // is never placed in the layout here.
    val warmupSurface = remember(container) {
        SurfaceView(context)
    }
    DisposableEffect(container, warmupSurface) {
        // Below Android S nothing is attached, and the effect only clears the surface on dispose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            container.player.setVideoSurfaceView(warmupSurface)
        }
        // Runs when container or surface changes or the gate leaves composition, detaching the
        // player from the warm-up view.
        onDispose {
            container.player.clearVideoSurface()
        }
    }
}
