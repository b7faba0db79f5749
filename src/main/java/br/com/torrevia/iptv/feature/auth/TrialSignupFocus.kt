/*
 * Defers a focus request until after the next frame, swallowing any exception.
 */
package br.com.torrevia.iptv.feature.auth

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private suspend fun requestFocusAfterFrame(first: FocusRequester) {
    withFrameNanos {}
    runCatching { first.requestFocus() }
}
