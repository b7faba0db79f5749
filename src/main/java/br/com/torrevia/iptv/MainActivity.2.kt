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
import androidx.media3.common.util.UnstableApi
import br.com.torrevia.iptv.core.provisioning.SessionAccessGate
import br.com.torrevia.iptv.core.provisioning.SessionUiState
import br.com.torrevia.iptv.core.provisioning.sessionAccessGate
import br.com.torrevia.iptv.core.update.AppUpdateOverlay
import br.com.torrevia.iptv.feature.auth.TrialSignupScreen
import br.com.torrevia.iptv.feature.auth.WelcomeScreen
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.delay

// Composable raiz: acompanha o estado da sessão e da atualização do app e escolhe a tela exibida.
@Composable
fun TorreViaRoot(container: AppContainer) {
    val sessionState by container.sessionRepository.uiState.collectAsState()
    val appUpdateState by container.appUpdateManager.uiState.collectAsState()
    val currentActivity = LocalActivity.current
    val ready = sessionState as? SessionUiState.Ready
    val activeSessionReady = ready?.state?.active == true

    // Keyed on Unit, so bootstrap runs once each time the root enters composition.
    LaunchedEffect(Unit) {
        container.sessionRepository.bootstrap()
    }

    // Cronômetro local: verifica o prazo do teste a cada segundo.
    LaunchedEffect(Unit) {
        // Runs for as long as the root stays composed, whatever the session state.
        while (true) {
            delay(1_000)
            container.sessionRepository.enforceTrialDeadline()
        }
    }

    // Keyed on whether the state is Ready, not on the state itself, so later Ready updates do not
    // restart this loop. Leaving Ready cancels it. The first forced refresh waits 15 s, then it
    // repeats every 15 s.
    LaunchedEffect(sessionState is SessionUiState.Ready) {
        if (sessionState is SessionUiState.Ready) {
            delay(15_000)
            while (true) {
                container.sessionRepository.refresh(force = true)
                delay(15_000)
            }
        }
    }

    // Restarts only when activeSessionReady flips. Losing it stops playback and notifies the
    // update manager, then returns without polling. Gaining it notifies, then checks for updates
    // every 5 min (300,000 ms).
    LaunchedEffect(activeSessionReady) {
        if (!activeSessionReady) {
            container.stopPlayerIfInitialized()
            container.appUpdateManager.onSessionLost()
            return@LaunchedEffect
        }

        container.appUpdateManager.onSessionReady()
        while (true) {
            delay(5 * 60_000L)
            container.appUpdateManager.checkForUpdate(force = false)
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        when (val state = sessionState) {
            // Booting shows only an empty background until bootstrap settles the state.
            SessionUiState.Booting -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(UltraColors.background),
                )
            }

            SessionUiState.LoggedOut -> {
                WelcomeScreen(repository = container.sessionRepository)
            }

            is SessionUiState.Blocked -> {
                WelcomeScreen(
                    repository = container.sessionRepository,
                    message = state.message,
                )
            }

            is SessionUiState.Ready -> {
                val session = state
                when (
                    sessionAccessGate(
                        active = session.state.active,
                        isTrial = session.state.isTrial,
                        reason = session.state.reason,
                    )
                ) {
                    SessionAccessGate.CATALOG -> ReadyCatalogGate(container, session)
                    SessionAccessGate.TRIAL_EXPIRED -> {
                        // Teste encerrado: exibe a tela de inscrição.
                        TrialSignupScreen(
                            repository = container.sessionRepository,
                            state = session.state,
                            trialExpired = true,
                        )
                    }
                    SessionAccessGate.ACCOUNT -> ExpiredAccountGate(container, session)
                    SessionAccessGate.PROVISIONING -> AwaitingCredentialGate(container, session)
                }
            }
        }

        // Composed after the session screens so the overlay draws on top of whichever screen is
        // showing.
        AppUpdateOverlay(
            state = appUpdateState,
            onPrimaryAction = { onUpdateAction(currentActivity, container) },
            onRetry = { onUpdateRetry(container) },
        )
    }
}

@Composable
private fun AwaitingCredentialGate(container: AppContainer, session: SessionUiState.Ready) {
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
        // Gives the player a surface before the shell composes.
        PlayerPrewarm(container)

        // On logout, playback is stopped before the session is cleared.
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
    // Falls back to a fixed text when the server gives no reason.
    WelcomeScreen(
        repository = container.sessionRepository,
        message = session.state.reason ?: "Renovação expirada",
    )
}

@OptIn(UnstableApi::class)
@Composable
private fun PlayerPrewarm(container: AppContainer) {
    // Keyed on container so recomposition reuses the same SurfaceView and does not restart the
    // effect below.
    val warmupSurface = remember(container) {
        SurfaceView(container.context)
    }
    DisposableEffect(container, warmupSurface) {
        // A surface is attached only on API 31 (S) and later. onDispose clears the surface on
        // every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            container.player.setVideoSurfaceView(warmupSurface)
        }
        onDispose {
            container.player.clearVideoSurface()
        }
    }
}
