/*
 * Scrolls the channel list without animation when the channel index lies below the last visible
 * row, so it ends up as the bottom row; channels above or inside the viewport cause no scroll.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EnsureChannelVisibleAction(
    private val channelListState: LazyListState,
    private val channelIndex: Int,
    private val navigationScope: CoroutineScope,
) : () -> Unit {
    override operator fun invoke() {
        // Fewer than five measured rows, as before any layout, counts as five.
        val visibleCount = channelListState.layoutInfo.visibleItemsInfo.size.coerceAtLeast(5)
        val last = channelListState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: -1
        if (channelIndex > last) {
            // Scroll so the channel ends up as the last visible row.
            navigationScope.launch {
                // Example: index 12, five visible rows ending at 7, scrolls to 8.
                channelListState.scrollToItem((channelIndex - visibleCount + 1).coerceAtLeast(0))
            }
        }
    }
}
