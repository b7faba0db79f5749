package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestActionFocus(actionRequester: FocusRequester) {
    // Wait one frame and a short delay before moving focus to the action.
    withFrameNanos {}
    delay(150)
    // requestFocus throws if the requester is not yet attached, so it comes last.
    actionRequester.requestFocus()
}
