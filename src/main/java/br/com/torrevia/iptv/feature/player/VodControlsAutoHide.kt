/*
 * Hides the visible controls after four seconds of uninterrupted playback, but only when no panel
 * is open and no seek is pending.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun autoHideControls(
    canShowPlayerControls: Boolean,
    controlsVisible: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    panel: MutableState<VodOverlayPanel>,
    pendingSeekMs: MutableState<Long?>
) {
    if (!canShowPlayerControls || !controlsVisible.value || !isPlaying.value || panel.value != VodOverlayPanel.NONE) {
        return
    }
    if (pendingSeekMs.value != null) {
        return
    }
    delay(4_000L)
    // The conditions are checked only before the delay, so the controls are still hidden after the
    // wait unless the calling coroutine is cancelled.
    controlsVisible.value = false
}
