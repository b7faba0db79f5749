package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.ui.components.UltraText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Guide overlay of the live fullscreen player: lays out the category column and the channel
// column, keeps focus and scroll position in step with the current channel, and wires up the
// key handling.
@Composable
private fun LiveGuideOverlay(
    categories: List<CategoryEntity>,
    selectedCategory: String?,
    channels: List<CatalogItemEntity>,
    currentChannelKey: String?,
    channelListState: LazyListState,
    currentChannelFocusRequester: FocusRequester,
    epgByChannel: Map<String, EpgNow>,
    epgLoadingByChannel: Map<String, Boolean>,
    favoriteKeys: Set<String>,
    onCategory: (String) -> Unit,
    onToggleFavorite: (CatalogItemEntity) -> Unit,
    onChannel: (CatalogItemEntity) -> Unit
) {
    val guideOverlayScope = rememberCoroutineScope()
    // A new channel queue is built for each category. The category queue lasts as long as the
    // overlay.
    val channelQueue = remember(selectedCategory) {
        DpadFocusQueue(guideOverlayScope)
    }
    val categoryQueue = remember {
        DpadFocusQueue(guideOverlayScope)
    }
    // Runs when the overlay leaves composition, and also when channelQueue is replaced. In both
    // cases it disposes both queues held by that run.
    DisposableEffect(channelQueue, categoryQueue) {
        onDispose {
            channelQueue.dispose()
            categoryQueue.dispose()
        }
    }
    val categoryListState = rememberLazyListState()
    val categoryIds = remember(categories) { categories.map { it.id } }
    val channelKeys = remember(channels) { channels.map { it.key } }
    // Falls back to the first channel when the current one is not in this category's list, and is
    // null when the list is empty.
    val guideInitialFocusKey = remember(channelKeys, currentChannelKey) {
        currentChannelKey?.takeIf { it in channelKeys } ?: channelKeys.firstOrNull()
    }
    val categoryRequesters = remember(categoryIds) {
        categoryIds.associateWith { FocusRequester() }
    }
    // One requester per distinct key. The map is rebuilt only when the key list changes, so focus
    // targets follow the list contents.
    val channelRequesters = remember(channelKeys) {
        channelKeys.associateWith { FocusRequester() }
    }
    LaunchedEffect(guideInitialFocusKey, channelKeys) {
        val initialChannelIndex = channels.indexOfFirst { it.key == guideInitialFocusKey }
        if (initialChannelIndex >= 0) {
            // Waits one frame so the channel list has been laid out; before that, visibleItemsInfo
            // can be empty, which is why the viewport count below has a floor of 5.
            withFrameNanos { }
            val viewportItems = channelListState.layoutInfo.visibleItemsInfo.size.coerceAtLeast(5)
            // Scrolls so the target channel lands on the last visible row instead of the top. For
            // example, index 12 with 8 visible rows scrolls to 5, so rows 5 to 12 show. Index 3
            // scrolls to 0.
            val initialScrollIndex = (initialChannelIndex - viewportItems + 1).coerceAtLeast(0)
            channelListState.scrollToItem(initialScrollIndex)
            // A second frame lets the target item compose and attach its requester; requestFocus
            // on an unattached requester throws, which runCatching absorbs.
            withFrameNanos { }
            runCatching { channelRequesters[guideInitialFocusKey]?.requestFocus() }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .width(620.dp)
            .background(Color(0xA6070A10))
            .padding(horizontal = 18.dp, vertical = 18.dp)
    ) {
        Column(
            modifier = Modifier
                .width(205.dp)
                .fillMaxHeight()
        ) {
            UltraText("CATEGORIAS", color = Color(0xFFE5E7EB), bold = true, fontSize = 12)
            Spacer(Modifier.height(10.dp))
            // The target is guideInitialFocusKey, not currentChannelKey, so Right still lands on a
            // channel when the current one is outside this category. The key is consumed only when
            // a target exists; otherwise default focus search handles it.
            val onChannelPreviewKeyEvent = remember(
                channels,
                guideInitialFocusKey,
                guideOverlayScope,
                channelListState,
                channelRequesters
            ) {
                { event: KeyEvent ->
                    // Moving right from the categories jumps to the current channel.
                    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                        val index = channels.indexOfFirst { it.key == guideInitialFocusKey }
                        val requester = channelRequesters[guideInitialFocusKey]
                        if (index >= 0 && requester != null) {
                            // Key handlers are synchronous, so scrolling and focusing run in a
                            // coroutine after the key has already been consumed.
                            guideOverlayScope.launch {
                                channelListState.scrollToItem(index)
                                runCatching { requester.requestFocus() }
                            }
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                }
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxHeight()
                    .focusGroup()
                    .onPreviewKeyEvent(onChannelPreviewKeyEvent),
                state = categoryListState
            ) {
                // The category column receives the fallback focus key, while the channel column
                // receives the raw currentChannelKey.
                guideOverlayItems(
                    categories = categories,
                    selectedCategory = selectedCategory,
                    categoryRequesters = categoryRequesters,
                    channelRequesters = channelRequesters,
                    currentChannelKey = guideInitialFocusKey,
                    channels = channels,
                    onCategory = onCategory,
                    focusQueue = categoryQueue,
                    listState = categoryListState
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        ) {
            UltraText("CANAIS", color = Color(0xFFE5E7EB), bold = true, fontSize = 12)
            Spacer(Modifier.height(10.dp))
            // With no channels there is no channel list. The Right handler then finds index -1 and
            // leaves the key unconsumed.
            if (channels.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    UltraText("Nenhum canal nesta categoria.", color = Color(0xFFD4D7DE), fontSize = 12)
                }
            } else {
                val onGuidePreviewKeyEvent = remember(
                    categories,
                    selectedCategory,
                    guideOverlayScope,
                    categoryListState,
                    categoryRequesters
                ) {
                    { event: KeyEvent ->
                        // Moving left from the channels returns to the selected category.
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                            // With a null or unknown selectedCategory, both lookups miss and Left
                            // falls through to default focus search.
                            val index = categories.indexOfFirst { it.id == selectedCategory }
                            val requester = categoryRequesters[selectedCategory]
                            if (index >= 0 && requester != null) {
                                guideOverlayScope.launch {
                                    categoryListState.scrollToItem(index)
                                    runCatching { requester.requestFocus() }
                                }
                                true
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    }
                }
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .focusGroup()
                        .onPreviewKeyEvent(onGuidePreviewKeyEvent),
                    state = channelListState
                ) {
                    guideOverlayItems(
                        channels = channels,
                        currentChannelKey = currentChannelKey,
                        channelRequesters = channelRequesters,
                        categoryRequesters = categoryRequesters,
                        selectedCategory = selectedCategory,
                        categories = categories,
                        onChannelSelected = onChannel,
                        focusQueue = channelQueue,
                        listState = channelListState,
                        scope = guideOverlayScope,
                        favoriteKeys = favoriteKeys,
                        onToggleFavoriteChannel = onToggleFavorite,
                        epgByChannel = epgByChannel
                    )
                }
            }
        }
    }
}
