/*
 * Moves channel focus one row down through the D-pad focus queue, which scrolls the list to the
 * target row and focuses that row's requester.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation

internal class MoveChannelDownAction(
    private val channelFocusQueue: DpadFocusQueue,
    private val channelIndex: Int,
    private val channels: MutableState<List<CatalogItemEntity>>,
    private val channelListState: LazyListState,
    private val channelRequesters: Map<String, FocusRequester>
): () -> Boolean {

    override fun invoke(): Boolean {
        val target = channelFocusQueue.currentIndex(channelIndex)
        // With 5 channels, target 4 equals lastIndex, so nothing moves, while target 2 moves to 3.
        // An empty list has lastIndex -1.
        if (target < channels.value.lastIndex) {
            channelFocusQueue.moveTo(target + 1) { index ->
                DpadNavigation.focusListItem(channelListState, index, channelRequesters[channels.value[index].key])
            }
        }
        // The event is always consumed, so pressing down on the last row keeps focus in the list.
        return true
    }
}
