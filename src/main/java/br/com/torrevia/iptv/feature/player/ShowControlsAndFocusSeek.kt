package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope

private suspend fun showControlsAndFocusSeek(
    seekRequester: FocusRequester,
) {
    // Wait one frame so the controls are composed before requesting focus.
    withFrameNanos { }
    // A failed focus request is swallowed instead of thrown to the caller.
    runCatching { seekRequester.requestFocus() }
}

/** Shows the controls as [showControlsAndFocusPlay] does, then focuses seek. */
internal fun showControlsAndFocusSeek(
    canShowPlayerControls: Boolean,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<PlayerView?>,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    seekRequester: FocusRequester,
) = showControlsAndFocusPlay(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, seekRequester)
