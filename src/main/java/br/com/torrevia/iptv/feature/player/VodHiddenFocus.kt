package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.ui.PlayerView

// Hides the controls, clears PlayerView focus and waits two frames before
// moving focus to the hidden overlay anchor; a failed focus request is ignored.
internal suspend fun refocusHiddenRequester(
    canShowPlayerControls: Boolean,
    controlsVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    distributedPlayerView: MutableState<PlayerView?>,
    hiddenRequester: FocusRequester
) {
    if (!canShowPlayerControls) return
    controlsVisible.value = false
    titleOnlyVisible.value = true
    distributedPlayerView.value?.clearFocus()
    // Two frames let the hidden controls and the cleared PlayerView focus take effect before the
    // anchor requests focus.
    withFrameNanos { }
    withFrameNanos { }
    runCatching { hiddenRequester.requestFocus() }
}
