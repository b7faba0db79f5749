package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private suspend fun showControlsAndFocusSeek(
    seekRequester: FocusRequester,
) {
    // Wait one frame so the controls are composed before requesting focus.
    withFrameNanos { }
    // A failed focus request is swallowed instead of thrown to the caller.
    runCatching { seekRequester.requestFocus() }
}
