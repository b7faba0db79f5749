/*
 * Flips mini-player video and fullscreen-focus flags after two frames.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

private suspend fun enableMiniPlayerAfterFrames(
    miniPlayerVideoEnabled: MutableState<Boolean>,
    restoreFullscreenFocus: MutableState<Boolean>
) {
    // Each call suspends until the next frame is produced.
    withFrameNanos {}
    withFrameNanos {}
    miniPlayerVideoEnabled.value = true
    restoreFullscreenFocus.value = true
}
