package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository

/**
 * Captura o quadro de retomada e depois fecha o VOD; `onClose` é
 * invocado mesmo quando a captura falha.
 */
private suspend fun safeCloseVod(
    onClose: () -> Unit,
    player: ExoPlayer,
    repository: CatalogRepository,
    target: PlaybackTarget,
    pendingSeekMs: MutableState<Long?>,
    distributedPlayerView: MutableState<PlayerView?>,
) {
    try {
        captureResumeFrame(
            player = player,
            repository = repository,
            target = target,
            pendingSeekMs = pendingSeekMs,
            distributedPlayerView = distributedPlayerView,
        )
    } catch (failure: Throwable) {
        // Close before rethrowing so a failed or cancelled capture still closes; callers still get
        // the error.
        onClose()
        throw failure
    }
    // Closing happens only after capture returns, so capture always runs first.
    onClose()
}
