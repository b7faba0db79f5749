/*
 * When a channel row gains focus, it sends the current category id paired with the channel to a
 * focus event channel. It then records the channel's key and row index for the live route in the
 * screen state store.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import kotlinx.coroutines.channels.Channel

class ChannelFocusAction(
    private val focusedChannelEvents: Channel<Pair<String, CatalogItemEntity>>,
    private val channel: CatalogItemEntity,
    private val screenState: ScreenStateStore,
    private val channelIndex: Int,
    private val selectedCategory: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // trySend never suspends. If the channel is full or closed the event is dropped and the
        // result is ignored, while the store writes below still happen.
        focusedChannelEvents.trySend(selectedCategoryId(selectedCategory) to channel)
        screenState.focusedItem[AppRoute.LIVE] = channel.key
        screenState.rowIndex[AppRoute.LIVE] = channelIndex
    }
}
