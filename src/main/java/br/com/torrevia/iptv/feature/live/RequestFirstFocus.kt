package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/** Waits for the next frame, then moves focus to the first item. */
internal suspend fun requestFirstFocus(firstRequester: FocusRequester) {
    // Waiting one frame lets the requester attach before focus is requested.
    withFrameNanos { }
    firstRequester.requestFocus()
}
