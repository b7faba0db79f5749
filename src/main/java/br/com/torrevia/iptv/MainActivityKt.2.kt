package br.com.torrevia.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import br.com.torrevia.iptv.core.provisioning.SessionUiState
import br.com.torrevia.iptv.ui.components.StartupLoadingScreen

// Checks for a local catalog, runs the initial or incremental sync, and shows a loading
// screen until the catalog is ready.
@Composable
private fun ReadyCatalogGate(
    container: AppContainer,
    ready: SessionUiState.Ready,
) {
    val provisioning = ready.state.provisioning
    val syncState by container.catalogRepository.syncState.collectAsState()
    // Keyed on the version, so new provisioning resets to null and repeats the check.
    val catalogReady = remember(provisioning.version) { mutableStateOf<Boolean?>(null) }
    val retryToken = remember { mutableIntStateOf(0) }

    // Bumping the retry token relaunches this effect.
    LaunchedEffect(provisioning.version, retryToken.intValue) {
        val hasCatalog = container.catalogRepository.hasInitialCatalog(provisioning)
        if (!hasCatalog) {
            catalogReady.value = false
            val result = container.catalogRepository.runInitialSync(provisioning)
            // On failure the flag stays false, so the loading screen keeps showing the sync error
            // and its retry button.
            if (result.isSuccess) {
                catalogReady.value = true
            }
        } else {
            catalogReady.value = true
            // The catalog is already shown, so a failed incremental sync is swallowed.
            runCatching { container.catalogRepository.syncIfNeeded(provisioning) }
        }
    }

    when (catalogReady.value) {
        true -> AppShell(container = container, ready = ready)
        false -> {
            val startupState = syncState
            // Progress never drops below 6, so the bar always shows some fill. For example, 0 or 3
            // shows as 6, and 40 stays 40.
            val startupProgress = (startupState.progress.takeIf { startupState.progress > 0 } ?: 6).coerceAtLeast(6)
            val startupMessage = startupState.message.ifBlank { "Preparando canais, filmes e séries..." }
            StartupLoadingScreen(
                progress = startupProgress,
                message = startupMessage,
                error = startupState.error,
                onRetry = { retryToken.intValue += 1 },
            )
        }
        null -> StartupLoadingScreen(
            progress = 6,
            message = "Verificando biblioteca local...",
        )
    }
}
