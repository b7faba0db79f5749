/*
 * Moves focus to a channel row by index. The index picks the channel from the current list, its
 * key picks the focus requester, and DpadNavigation.focusListItem receives the list state, index
 * and requester. Being suspending, it must run inside a coroutine.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.DpadNavigation

class ChannelFocusScroll(
    private val channelListState: LazyListState,
    private val channelRequesters: Map<String, FocusRequester>,
    private val channels: MutableState<List<CatalogItemEntity>>,
) {
    suspend operator fun invoke(index: Int) {
        DpadNavigation.focusListItem(
            state = channelListState,
            index = index,
            requester = channelRequesters[channels(channels)[index].key]
        )
    }
}
