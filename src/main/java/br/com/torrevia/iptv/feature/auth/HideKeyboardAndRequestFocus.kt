/*
 * Hides the soft keyboard, waits one frame, then moves focus to the given requester, with any
 * focus-request failure swallowed by runCatching.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun hideKeyboardAndRequestFocus(
    keyboardController: SoftwareKeyboardController?,
    focusRequester: FocusRequester,
) {
    keyboardController?.hide()
    // Wait for the next frame before requesting focus.
    withFrameNanos { }
    runCatching { focusRequester.requestFocus() }
}
