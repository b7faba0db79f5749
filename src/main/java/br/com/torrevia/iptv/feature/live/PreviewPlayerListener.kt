/*
 * Mirrors player readiness into Compose state: the value is true only in STATE_READY, and idle,
 * buffering and ended all set it false.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class PreviewPlayerListener(
    private val previewReady: MutableState<Boolean>
): Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        previewReady.value = playbackState == Player.STATE_READY
    }
}
