package br.com.torrevia.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.torrevia.iptv.core.provisioning.SessionUiState
import br.com.torrevia.iptv.feature.account.AccountScreen
import br.com.torrevia.iptv.ui.components.DeviceTransferScreen
import kotlinx.coroutines.delay

@Composable
private fun AwaitingCredentialGate(container: AppContainer, ready: SessionUiState.Ready) {
    // Reports the awaiting state every 15 seconds while this gate is shown.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so recomposition never restarts this loop or sends an extra heartbeat; it
        // ends only when the gate leaves composition and cancels the effect.
        while (true) {
            container.sessionRepository.heartbeat("awaiting_credential")
            delay(15_000)
        }
    }
    if (ready.state.isTrial) {
        DeviceTransferScreen(
            title = "Preparando seu teste de ${ready.state.trialDurationLabel}",
            body = "Aguarde enquanto liberamos seu acesso e preparamos o catálogo.",
        )
    } else {
        DeviceTransferScreen()
    }
}

@Composable
private fun ExpiredAccountGate(
    container: AppContainer,
    ready: SessionUiState.Ready,
) {
    // An empty onDismissRequest plus both dismiss flags off means neither back nor an outside tap
    // closes this; only AccountScreen actions move on.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // On adult expiry, playback stops only when the current item is adult; a null player
        // manager skips it.
        AccountScreen(
            session = container.accountRepository,
            backgroundUrl = ready.state.appearance.bgHomeUrl,
            requiresRenewal = true,
            adultAccessManager = container.adultAccessManager,
            onAdultAccessExpired = {
                container.adultAccessManager.lock()
                val playerManager = container.playerManagerIfInitialized()
                if (playerManager?.current?.value?.isAdult == true) playerManager.stop()
            },
            onLogout = { container.sessionRepository.logout() },
            onRenewSubscription = {
                container.sessionRepository.checkAppUpdate(
                    currentVersionCode = BuildConfig.VERSION_CODE,
                    currentVersionName = BuildConfig.VERSION_NAME,
                )
            },
        )
    }
}
