/*
 * Waits 100 ms, then requests focus on watch, discarding any thrown exception.
 */
package br.com.torrevia.iptv.feature.f1

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun requestWatchFocus(watch: FocusRequester) {
    delay(100)
    runCatching { watch.requestFocus() }
}
