package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Captura o quadro de retomada e depois fecha o VOD; `onClose` é
 * invocado mesmo quando a captura falha.
 */
internal suspend fun safeCloseVod(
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
            catalog = repository,
            playback = target,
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

/**
 * Closes the VOD once: the seek hold and any pending pause capture are dropped, the preview
 * pipeline is cancelled, and the close itself runs in scope after the resume frame is captured.
 */
internal fun safeCloseVod(
    playback: PlaybackTarget,
    player: ExoPlayer,
    scope: CoroutineScope,
    closingVod: MutableState<Boolean>,
    seekBarFocusLock: MutableState<Boolean>,
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    pendingSeekMs: MutableState<Long?>,
    resumeAfterSeek: MutableState<Boolean>,
    resumeCaptureJob: MutableState<Job?>,
    onClose: () -> Unit,
    catalog: CatalogRepository,
    distributedPlayerView: MutableState<PlayerView?>,
    reason: String,
) {
    if (closingVod.value) return
    closingVod.value = true
    seekBarFocusLock.value = false
    resetRootSeekHold(rootSeekDirection, rootSeekHoldStartedAt, rootSeekLastEventAt, rootSeekLastAppliedAt)
    resumeAfterSeek.value = false
    resumeCaptureJob.value?.cancel()
    cancelPreviewPipeline(playback, reason)
    scope.launch { safeCloseVod(onClose, player, catalog, playback, pendingSeekMs, distributedPlayerView) }
}
