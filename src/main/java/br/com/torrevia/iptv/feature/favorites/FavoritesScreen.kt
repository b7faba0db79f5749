/*
 * Shows the device's saved movie and series favorites as a poster grid driven by a TV remote's
 * D-pad. Favorites flow from the catalog repository and become a filtered list, a list of keys and
 * one FocusRequester per key. Key presses are caught before the grid handles them, mapped to a
 * target index and handed to DpadFocusQueue, which scrolls to the card and focuses it. The scroll
 * position and the focused card's key, row and column are written into ScreenStateStore under the
 * FAVORITES route. A launched effect reads those values back to restore scroll and focus whenever
 * the list of keys changes.
 */
package br.com.torrevia.iptv.feature.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.PosterCard
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun FavoritesScreen(
    catalog: CatalogRepository,
    screenState: ScreenStateStore,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    onItemClick: (CatalogItemEntity) -> Unit
) {
    // Starts as an empty list, so the empty-state box is drawn until the repository's flow first
    // emits.
    val favorites by catalog.favorites().collectAsState(initial = emptyList())

    val items = remember(favorites) {
        // Only exact "movie" and "series" types are kept; favorites of any other content type are
        // not shown.
        favorites.filter { it.contentType == "movie" || it.contentType == "series" }
    }
    val itemKeys = remember(items) { items.map { it.contentKey } }
    // Uses the saved focused key only if it still exists among the favorites, otherwise the first
    // key; it is null when the list is empty.
    val lastKey = remember(itemKeys) {
        screenState.focusedItem[AppRoute.FAVORITES]?.takeIf { it in itemKeys }
            ?: itemKeys.firstOrNull()
    }

    // Only the card for lastKey reuses contentEntryRequester, so a parent that focuses the content
    // entry lands on the last focused card; every other card gets its own requester.
    val requesters = remember(itemKeys, lastKey, contentEntryRequester) {
        itemKeys.associateWith { key ->
            if (key == lastKey && contentEntryRequester != null) {
                contentEntryRequester
            } else {
                FocusRequester()
            }
        }
    }

    // These values are read only on first composition; negative stored values are clamped to 0.
    val gridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = (screenState.scrollIndex[AppRoute.FAVORITES] ?: 0).coerceAtLeast(0),
        initialFirstVisibleItemScrollOffset = (screenState.scrollOffset[AppRoute.FAVORITES] ?: 0).coerceAtLeast(0)
    )

    val posterColumns = DpadNavigation.posterColumns(LocalConfiguration.current.screenWidthDp)
    val scope = rememberCoroutineScope()
    // A one-slot array works as a mutable box that the key handler reads without causing
    // recomposition; it resets to 0 whenever the keys change, until a card reports focus.
    val currentIndex = remember(itemKeys) { intArrayOf(0) }
    // A new queue is made for each key list, and the DisposableEffect below cancels the old one
    // when it is replaced or when the screen leaves composition.
    val focusQueue = remember(itemKeys) { DpadFocusQueue(scope) }
    DisposableEffect(focusQueue) {
        onDispose { focusQueue.cancel() }
    }
    val dpadModifier = Modifier.onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // The starting index comes from the queue, which is given the last index reported by a
        // card's onFocused.
        val index = focusQueue.currentIndex(currentIndex[0])
        val target = when (event.key) {
            Key.DirectionDown -> DpadNavigation.verticalTarget(index, items.size, posterColumns, 1)
            Key.DirectionUp -> DpadNavigation.verticalTarget(index, items.size, posterColumns, -1)
            // Right and Left stay within one row: with 5 columns, Right from index 4 gives 5, and
            // 5/5=1 differs from 4/5=0, so the target is null.
            Key.DirectionRight -> (index + 1).takeIf { it < items.size && it / posterColumns == index / posterColumns }
            Key.DirectionLeft -> (index - 1).takeIf { it >= 0 && it / posterColumns == index / posterColumns }
            else -> null
        }
        // At the grid edges Down/Right/Left are swallowed; Up falls through so focus can reach the top nav.
        when {
            target != null -> {
                // The lambda receives the index the queue settles on and looks up that card's
                // requester through its contentKey.
                focusQueue.moveTo(target) { stableIndex ->
                    DpadNavigation.focusGridItem(gridState, stableIndex, requesters[items[stableIndex].contentKey])
                }
                true
            }
            // Keys that are not directional, such as select, also return false, so the focused
            // card still receives them.
            event.key == Key.DirectionDown || event.key == Key.DirectionRight || event.key == Key.DirectionLeft -> true
            else -> false
        }
    }

    LaunchedEffect(gridState) {
        // Index and offset are observed as a pair, and distinctUntilChanged skips writes when
        // neither has changed; the effect is keyed on gridState, so a single collector runs.
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (firstIndex, offset) ->
                screenState.scrollIndex[AppRoute.FAVORITES] = firstIndex
                screenState.scrollOffset[AppRoute.FAVORITES] = offset
            }
    }

    // Restore the last focused card, falling back to the saved row/column position.
    LaunchedEffect(itemKeys) {
        // This return is needed because coerceIn(0, lastIndex) below would throw when lastIndex is
        // -1.
        if (items.isEmpty()) return@LaunchedEffect
        val focusedKey = screenState.focusedItem[AppRoute.FAVORITES]
        val target = items.indexOfFirst { it.contentKey == focusedKey }.takeIf { it >= 0 }
            ?: run {
                // The fallback rebuilds the index from the saved row and column, for example row 2
                // and column 1 with 5 columns gives 11, then clamps it into the list.
                val row = screenState.rowIndex[AppRoute.FAVORITES] ?: 0
                val col = screenState.columnIndex[AppRoute.FAVORITES] ?: 0
                (row * posterColumns + col).coerceIn(0, items.lastIndex)
            }
        val targetItem = items[target]
        // The resolved key is written back, so later restores and lastKey agree with the card that
        // gets focus.
        screenState.focusedItem[AppRoute.FAVORITES] = targetItem.contentKey

        val isVisible = gridState.layoutInfo.visibleItemsInfo.any { it.index == target }
        if (!isVisible) {
            // Scrolls to the saved first visible index, or to the target when none is saved,
            // clamped to a valid item.
            val sIndex = (screenState.scrollIndex[AppRoute.FAVORITES] ?: target).coerceIn(0, items.lastIndex)
            val sOffset = screenState.scrollOffset[AppRoute.FAVORITES] ?: 0
            runCatching { gridState.scrollToItem(sIndex, sOffset) }
        }
        // Waiting one frame lets the scrolled-to card compose and attach its requester before
        // focus is requested.
        withFrameNanos { }
        runCatching {
            // requestFocus can throw when the requester is not attached to a composed node, and
            // runCatching ignores that failure.
            requesters[targetItem.contentKey]?.requestFocus()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 30.dp, vertical = 22.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            UltraText("FAVORITOS", fontSize = 24, bold = true)
            Spacer(modifier = Modifier.height(4.dp))
            UltraText("Filmes e séries salvos no dispositivo.", color = UltraColors.muted, fontSize = 11)
            Spacer(modifier = Modifier.height(16.dp))

            if (items.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The no-op click still gives the empty state a focus target, reachable
                    // through contentEntryRequester and leading up to the top nav.
                    TvFocusableBox(
                        onClick = { },
                        contentPadding = PaddingValues(16.dp),
                        requester = contentEntryRequester,
                        focusUp = topNavRequester
                    ) {
                        UltraText("Você ainda não marcou nenhum favorito.", bold = true)
                        UltraText("Abra um pôster e toque em Favoritar.", color = UltraColors.muted, fontSize = 11)
                    }
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(posterColumns),
                    modifier = Modifier
                        .fillMaxSize()
                        .then(dpadModifier),
                    state = gridState
                ) {
                    items(
                        items.size,
                        key = { items[it].contentKey }
                    ) { index ->
                        val item = items[index]
                        val cardColumn = index % posterColumns
                        // The card entity is built from the favorite's fields, so PosterCard and
                        // onItemClick receive the same object.
                        val cardItem = CatalogItemEntity(
                            key = item.contentKey,
                            id = item.contentId,
                            type = item.contentType,
                            categoryId = item.categoryId,
                            title = item.title,
                            poster = item.poster,
                            containerExt = item.containerExt
                        )
                        // Cards in the first row send Up to the top nav. onFocused stores the
                        // index for the key handler and saves the key, row and column that the
                        // restore effect uses.
                        PosterCard(
                            item = cardItem,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(6.dp),
                            onClick = { onItemClick(cardItem) },
                            requester = requesters[item.contentKey],
                            focusUp = if (index < posterColumns) topNavRequester else null,
                            onFocused = {
                                currentIndex[0] = index
                                screenState.focusedItem[AppRoute.FAVORITES] = item.contentKey
                                screenState.rowIndex[AppRoute.FAVORITES] = index / posterColumns
                                screenState.columnIndex[AppRoute.FAVORITES] = cardColumn
                            }
                        )
                    }
                }
            }
        }
    }
}
