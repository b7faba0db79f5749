/*
 * Asks the catalog for seek preview data again and again, using the player's current duration and
 * position. It publishes a manifest into Compose state as soon as that manifest has any frames.
 * Polling ends on a ready status with frames, or on failed or disabled. Otherwise it sleeps, and
 * cancelling the calling coroutine also stops it during that delay.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.network.SeekPreviewManifestDto
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.delay

// Polls the seek preview endpoint until frames are ready or generation failed/is disabled.
internal suspend fun pollSeekPreview(
    player: ExoPlayer,
    catalog: CatalogRepository,
    playback: PlaybackTarget,
    seekPreviewManifest: MutableState<SeekPreviewManifestDto?>,
) {
    // Clears the manifest left by an earlier target, so its frames are not shown while the new
    // poll starts.
    seekPreviewManifest.value = null
    while (true) {
        val duration = validDuration(player.duration)
        val position = player.currentPosition.coerceAtLeast(0L)
        val previewResponse = catalog.seekPreview(playback, duration, position)
        if (previewResponse?.manifest?.spriteUrls?.isNotEmpty() == true ||
            previewResponse?.manifest?.distributedReadyFrames?.isNotEmpty() == true
        ) {
            // Frames are published before the status is ready, so thumbnails can appear while
            // generation is still running.
            seekPreviewManifest.value = previewResponse.manifest
        }
        // A ready status with no sprites and no frames does not stop the loop. A null response
        // also falls through every check and polls again.
        if (previewResponse?.status == "ready" &&
            (
                previewResponse.manifest?.spriteUrls?.isNotEmpty() == true ||
                    previewResponse.manifest?.distributedReadyFrames?.isNotEmpty() == true
                )
        ) {
            return
        }
        if (previewResponse?.status == "failed" || previewResponse?.status == "disabled") {
            return
        }
        // The server hint is clamped to 3 to 15 seconds. For example, 500 becomes 3000 and 60000
        // becomes 15000. A missing hint or response waits 5 seconds.
        delay(previewResponse?.retryAfterMs?.coerceIn(3_000L, 15_000L) ?: 5_000L)
    }
}
