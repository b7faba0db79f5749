package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository

/**
 * Captures the current frame of [view] as a 640×360 JPEG with quality 65.
 */
internal suspend fun captureResumeFrameJpeg(view: PlayerView): ByteArray? =
    DistributedPreviewCapture.captureJpeg(view, 640, 360, 65)

/**
 * Uploads the frame on screen as the resume picture of this playback, at the previewed position
 * when a seek is pending. Without a player view or a frame nothing is sent.
 */
internal suspend fun captureResumeFrame(
    player: ExoPlayer,
    catalog: CatalogRepository,
    playback: PlaybackTarget,
    pendingSeekMs: MutableState<Long?>,
    distributedPlayerView: MutableState<PlayerView?>,
) {
    val position = pendingSeekMs.value ?: player.currentPosition.coerceAtLeast(0L)
    val view = distributedPlayerView.value ?: return
    val jpeg = captureResumeFrameJpeg(view) ?: return
    catalog.uploadResumeFrame(playback, position, System.currentTimeMillis(), jpeg)
}
