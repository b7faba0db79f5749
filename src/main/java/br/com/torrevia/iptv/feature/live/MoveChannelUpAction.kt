/*
 * Moves channel focus one row up through the focus queue, and from the first row hands focus to
 * the top navigation.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation

internal class MoveChannelUpAction(
    private val channelFocusQueue: DpadFocusQueue,
    private val channelIndex: Int,
    private val topNavRequester: FocusRequester?,
    private val channelListState: LazyListState,
    private val channelRequesters: Map<String, FocusRequester>,
    private val channels: MutableState<List<CatalogItemEntity>>
): () -> Boolean {

    override fun invoke(): Boolean {
        val target = channelFocusQueue.currentIndex(channelIndex)
        // Target 3 moves to 2, while target 0 takes the else branch.
        if (target > 0) {
            channelFocusQueue.moveTo(target - 1) { index ->
                DpadNavigation.focusListItem(channelListState, index, channelRequesters[channels.value[index].key])
            }
        } else {
            // The queue is cancelled before focus leaves the list, and with a null top requester,
            // focus stays where it is.
            channelFocusQueue.cancel()
            topNavRequester?.requestFocus()
        }
        // The up key is consumed in both branches.
        return true
    }
}
