/*
 * Renders one row of the live channel list. It looks up the channel at the given index, builds its
 * EPG line, and hands a LiveChannelCard its focus targets plus remembered callbacks for click,
 * focus, D-pad up and down, and long click. The shared MutableState holders go to the action
 * helpers, which can read or change them when a callback fires. These holders are the selected
 * channel and category, the pending adult channel, preview readiness and the channel list.
 * Favorite, selected and left-focus values are read from State during composition, so a change to
 * any of them recomposes the row.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.LiveChannelCard

import kotlinx.coroutines.channels.Channel

/**
 * Serves as a lazy list item-content lambda taking the item scope and the row index. The scope is
 * not used, and every row reads its data from the same shared constructor values.
 */
internal class LiveItemContent(
    private val items: List<CatalogItemEntity>,
    private val epgListCache: MutableMap<String, EpgNow>,
    private val catalog: CatalogRepository,
    private val channelRequesters: MutableMap<String, FocusRequester>,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val topNavRequester: FocusRequester,
    private val rawCategories: State<List<CategorySummary>>,
    private val selectedCategoryName: String,
    private val adultAccessManager: AdultAccessManager,
    private val currentPlayback: State<PlaybackTarget?>,
    private val screenState: ScreenStateStore,
    private val onOpenFullscreen: () -> Unit,
    private val provisioning: IptvProvisioning,
    private val playerManager: PlayerManager,
    private val focusedChannelEvents: Channel<Pair<String, CatalogItemEntity>>,
    private val channelFocusQueue: DpadFocusQueue,
    private val channelListState: LazyListState,
    private val previewRequester: FocusRequester,
    private val selectedCategory: MutableState<String>,
    private val liveFavoriteKeys: State<Set<String>>,
    private val selectedChannel: MutableState<CatalogItemEntity?>,
    private val pendingAdultChannel: MutableState<CatalogItemEntity?>,
    private val previewReady: MutableState<Boolean>,
    private val channels: MutableState<List<CatalogItemEntity>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Left focus goes to the selected category's requester and right focus to the preview; Up from
     * the first row goes to the top navigation. A missing map entry gives a null requester.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val channel = items[index]
        // A channel missing from the cache falls back to the repository's cached lookup. Null from
        // both means the row shows no EPG line.
        val epg = epgListCache[channel.key] ?: catalog.cachedCurrentEpg(channel)
        // Blank parts are dropped before joining with two spaces. For example, time "20:00" and
        // title "News" give "20:00  News", and a blank time gives just "News". A null epg gives an
        // empty string.
        val program = epg?.let { info ->
            listOf(info.timeLabel, info.title).filter { it.isNotBlank() }.joinToString("  ")
        }.orEmpty()
        // A missing key in channelRequesters gives the card a null requester. The left target
        // follows selectedCategory.value at the time of composition, so it changes when the
        // category changes.
        LiveChannelCard(
            item = channel,
            epgText = program,
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            onClick = remember(
                channel, rawCategories, selectedCategoryName, adultAccessManager, currentPlayback,
                screenState, catalog, onOpenFullscreen, provisioning, epgListCache, playerManager,
            ) {
                // remember keeps one click lambda per row until a listed key changes. State
                // holders that are not keys stay the same objects that were captured when the
                // lambda was built.
                liveChannelPlayAction(
                    channel = channel,
                    selectedCategoryName = selectedCategoryName,
                    adultAccessManager = adultAccessManager,
                    onOpenFullscreen = onOpenFullscreen,
                    selectedChannel = selectedChannel,
                    selectedCategory = selectedCategory,
                    rawCategories = rawCategories,
                    pendingAdultChannel = pendingAdultChannel,
                    currentPlayback = currentPlayback,
                    screenState = screenState,
                    catalog = catalog,
                    provisioning = provisioning,
                    epgListCache = epgListCache,
                    playerManager = playerManager,
                    previewReady = previewReady,
                )
            },
            onFocus = remember(focusedChannelEvents, channel, screenState, index) {
                // index is a key, so a channel that moves to another position gets a new lambda
                // carrying its new index.
                liveChannelFocusAction(
                    focusedChannelEvents = focusedChannelEvents,
                    channel = channel,
                    screenState = screenState,
                    index = index,
                    selectedCategory = selectedCategory,
                )
            },
            onDpadUp = remember(channelFocusQueue, index, channelListState, channelRequesters, topNavRequester) {
                // channels is passed but is not a key. Being a MutableState, it lets the action
                // see the current list when Up is pressed, not the list from when the lambda was
                // built.
                liveChannelFocusRequestAction(
                    channelFocusQueue = channelFocusQueue,
                    index = index,
                    topNavRequester = topNavRequester,
                    channelListState = channelListState,
                    channelRequesters = channelRequesters,
                    channels = channels,
                )
            },
            onDpadDown = remember(channelFocusQueue, index, channelListState, channelRequesters) {
                // Down uses the same channelFocusQueue, list state and requesters as Up, so both
                // directions act on one queue and one set of requesters.
                liveChannelScrollAction(
                    channelFocusQueue = channelFocusQueue,
                    index = index,
                    channels = channels,
                    channelListState = channelListState,
                    channelRequesters = channelRequesters,
                )
            },
            requester = channelRequesters[channel.key],
            focusLeft = categoryRequesters[selectedCategory.value],
            focusRight = previewRequester,
            favorite = channel.key in liveFavoriteKeys.value,
            selected = currentPlayback.value?.key == channel.key,
            onLongClick = remember(catalog, channel) {
                // The long-click lambda depends only on catalog and channel, so it is rebuilt only
                // when one of them changes.
                liveChannelInfoAction(
                    channel = channel,
                    catalog = catalog,
                )
            },
        )
    }
}
