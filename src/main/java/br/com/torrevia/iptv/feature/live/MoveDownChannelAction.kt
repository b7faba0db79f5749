/*
 * Handles a D-pad down press on the channel list by asking the shared DpadFocusQueue for the
 * current position, given this row's index, and queueing a move one row lower. The queued callback
 * scrolls to that row and focuses the requester keyed by its channel.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation

internal class MoveDownChannelAction(
    private val channelMoves: DpadFocusQueue,
    private val channelIndex: Int,
    private val channels: List<CatalogItemEntity>,
    private val channelListState: LazyListState,
    private val channelRequesters: Map<String, FocusRequester>,
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        val current = channelMoves.currentIndex(channelIndex)
        // Nothing is queued on the last channel.
        if (current < channels.lastIndex) {
            channelMoves.moveTo(current + 1) { next ->
                DpadNavigation.focusListItem(channelListState, next, channelRequesters[channels[next].key])
            }
        }
        // Always reports the press as handled, even when nothing moves.
        return true
    }
}
