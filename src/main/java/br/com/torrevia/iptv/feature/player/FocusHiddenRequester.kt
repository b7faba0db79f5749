/*
 * Moves focus to a hidden target only when controls may show but neither the controls nor an
 * overlay panel is open, clearing the PlayerView's focus first.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.ui.PlayerView

internal suspend fun focusHiddenRequester(
    canShowPlayerControls: Boolean,
    controlsVisible: MutableState<Boolean>,
    panel: MutableState<VodOverlayPanel>,
    distributedPlayerView: MutableState<PlayerView?>,
    hiddenRequester: FocusRequester
) {
    if (
        !canShowPlayerControls ||
        controlsVisible.value ||
        panel.value != VodOverlayPanel.NONE
    ) return
    val view = distributedPlayerView.value
    view?.clearFocus()
    // One frame passes between clearing and requesting focus, and any failure from requestFocus is
    // swallowed.
    withFrameNanos { }
    runCatching { hiddenRequester.requestFocus() }
}
