/*
 * Focuses the channel row at a given index after a move, by handing the channel list state, the
 * index and that row's requester to DpadNavigation.focusListItem.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.DpadNavigation

private class FocusChannelAfterMove(
    private val channelListState: LazyListState,
    private val channelRequesters: Map<String, FocusRequester>,
    private val channels: List<CatalogItemEntity>
) : suspend (Int) -> Unit {
    override suspend fun invoke(index: Int) {
        val state = channelListState
        // Requesters are keyed by the channel's key, not its position, so an index outside
        // channels throws and an unmapped key gives null.
        val requester = channelRequesters[channels[index].key]
        DpadNavigation.focusListItem(state, index, requester)
    }
}
