package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.channels.Channel

// The actions of one channel row (LiveItemContent), by the names the row asks for them.

/** A live category as the channel rows read it. */
typealias CategorySummary = CategoryEntity

/** OK on a channel: the PIN for a locked adult one, fullscreen for the one playing, else it plays. */
internal fun liveChannelPlayAction(
    channel: CatalogItemEntity,
    selectedCategoryName: String,
    adultAccessManager: AdultAccessManager,
    onOpenFullscreen: () -> Unit,
    selectedChannel: MutableState<CatalogItemEntity?>,
    selectedCategory: MutableState<String>,
    rawCategories: State<List<CategorySummary>>,
    pendingAdultChannel: MutableState<CatalogItemEntity?>,
    currentPlayback: State<PlaybackTarget?>,
    screenState: ScreenStateStore,
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
    epgListCache: Map<String, EpgNow>,
    playerManager: PlayerManager,
    previewReady: MutableState<Boolean>,
): () -> Unit = ChannelOpenAction(
    channel, selectedCategoryName, adultAccessManager, onOpenFullscreen, selectedChannel, selectedCategory, rawCategories,
    pendingAdultChannel, currentPlayback, screenState, catalog, provisioning, epgListCache, playerManager, previewReady,
)

/** Focus on a channel selects it and keeps its place. */
internal fun liveChannelFocusAction(
    focusedChannelEvents: Channel<Pair<String, CatalogItemEntity>>,
    channel: CatalogItemEntity,
    screenState: ScreenStateStore,
    index: Int,
    selectedCategory: MutableState<String>,
): () -> Unit = ChannelFocusAction(focusedChannelEvents, channel, screenState, index, selectedCategory)

/** Up moves to the channel above, and from the first one to the top navigation. */
internal fun liveChannelFocusRequestAction(
    channelFocusQueue: DpadFocusQueue,
    index: Int,
    topNavRequester: FocusRequester,
    channelListState: LazyListState,
    channelRequesters: Map<String, FocusRequester>,
    channels: MutableState<List<CatalogItemEntity>>,
): () -> Boolean = MoveChannelUpAction(channelFocusQueue, index, topNavRequester, channelListState, channelRequesters, channels)

/** Down moves to the channel below, scrolling it into view. */
internal fun liveChannelScrollAction(
    channelFocusQueue: DpadFocusQueue,
    index: Int,
    channels: MutableState<List<CatalogItemEntity>>,
    channelListState: LazyListState,
    channelRequesters: Map<String, FocusRequester>,
): () -> Boolean = MoveChannelDownAction(channelFocusQueue, index, channels, channelListState, channelRequesters)

/** A long press on a channel marks or unmarks it as a favorite. */
internal fun liveChannelInfoAction(channel: CatalogItemEntity, catalog: CatalogRepository): () -> Unit = ToggleFavoriteAction(channel, catalog)
