/*
 * Returns the overlay to its hidden state: controls hidden, any panel closed, and the title-only
 * view shown only if the player already reports STATE_READY.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal fun resetPlayerOverlay(
    player: ExoPlayer,
    playerReady: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    panel: MutableState<VodOverlayPanel>
) {
    playerReady.value = player.playbackState == Player.STATE_READY
    controlsVisible.value = false
    titleOnlyVisible.value = playerReady.value
    panel.value = VodOverlayPanel.NONE
}
