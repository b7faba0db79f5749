/*
 * Handles a D-pad up press on the channel list by asking the shared DpadFocusQueue for the current
 * position, given this row's index, and queueing a move one row higher. The queued callback
 * scrolls to that row and focuses its channel's requester.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation

internal class MoveUpChannelAction(
    private val channelMoves: DpadFocusQueue,
    private val channelIndex: Int,
    private val channelListState: LazyListState,
    private val channelRequesters: Map<String, FocusRequester>,
    private val channels: List<CatalogItemEntity>,
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        val current = channelMoves.currentIndex(channelIndex)
        // Nothing is queued on the first channel.
        if (current > 0) {
            channelMoves.moveTo(current - 1) { next ->
                DpadNavigation.focusListItem(channelListState, next, channelRequesters[channels[next].key])
            }
        }
        // Always reports the press as handled, even at the top.
        return true
    }
}
