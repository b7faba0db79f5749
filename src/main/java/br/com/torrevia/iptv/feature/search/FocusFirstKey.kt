package br.com.torrevia.iptv.feature.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Waits one frame, then focuses the first key of the active keyboard layout.
internal suspend fun focusFirstKey(
    numericMode: MutableState<Boolean>,
    keyRequesters: Map<String, FocusRequester>
) {
    // Suspends until the next frame before asking for focus.
    withFrameNanos { }
    val firstKey = (if (numericMode.value) numericKeyboardRows else alphaKeyboardRows)
        .firstOrNull()
        ?.firstOrNull()
        ?.id
    // An empty layout or a key without a requester focuses nothing, and a throwing requestFocus is
    // caught here.
    runCatching { firstKey?.let { keyRequesters[it]?.requestFocus() } }
}
