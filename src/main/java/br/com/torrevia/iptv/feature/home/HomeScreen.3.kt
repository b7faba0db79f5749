/*
 * Builds parts of the home screen: click and focus handlers, lazy-list row builders, and
 * fixed-argument wrappers around navigateRow. Each click handler writes a tag string into a shared
 * MutableState and then forwards to a callback supplied by the caller. heroFocusChanged likewise
 * only writes state. The row builders emit one keyed lazy item per entry. They pass their long
 * list of focus requesters, list states, scroll state and item lists unchanged to
 * ContinueWatchingItem or CatalogRowItem, so those callees and the navigation wrappers act on the
 * same state objects the caller provides.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.HomeFeatured
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.data.catalog.CatalogRepository

/**
 * The tag is written before onPlay runs, so anything that reads clickState while the callback runs
 * already sees "hero:play". The banner is passed through untouched.
 */
fun heroPlayClick(
    onPlay: (Banner) -> Unit,
    banner: Banner,
    clickState: MutableState<String>,
) {
    clickState.value = "hero:play"
    onPlay(banner)
}

/**
 * Tags the click with the item's key, so a key of "abc" yields "recent:movie:abc", then hands the
 * whole item to onSelect.
 */
fun recentMovieClick(
    onSelect: (CatalogItemEntity) -> Unit,
    clickState: MutableState<String>,
    item: CatalogItemEntity,
) {
    clickState.value = "recent:movie:${item.key}"
    onSelect(item)
}

/**
 * Unlike the movie variant, a series click does not pass the item on. Only its categoryId goes to
 * onCategories, and that may be null since the callback takes String?.
 */
fun recentSeriesClick(
    onCategories: (String?) -> Unit,
    clickState: MutableState<String>,
    item: CatalogItemEntity,
) {
    clickState.value = "recent:series:${item.key}"
    onCategories(item.categoryId)
}

/**
 * The "hero:info" tag is recorded in both branches. A null banner falls back to onInfoClick, and
 * the early return keeps onSelect from being reached without a banner.
 */
fun heroInfoClick(
    banner: Banner?,
    onSelect: (Banner) -> Unit,
    onInfoClick: () -> Unit,
    clickState: MutableState<String>,
) {
    clickState.value = "hero:info"
    if (banner == null) {
        onInfoClick()
        return
    }
    onSelect(banner)
}

/**
 * Stores the latest focus flag as given. Gain and loss events both overwrite one shared value, so
 * the last event wins.
 */
fun heroFocusChanged(
    heroFocusedState: MutableState<Boolean>,
    gained: Boolean,
) {
    heroFocusedState.value = gained
}

/**
 * Draws an empty dark card at the given width whose height follows from the 16:9 aspect ratio, so
 * a 160 dp width gives a 90 dp tall box. It has no content and no click or focus modifier.
 */
@Composable
fun LazyItemScope.catalogPlaceholderItem(
    cardWidth: Dp,
    index: Int,
) {
    Box(
        modifier =
        Modifier
            .width(cardWidth)
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(hd(5f)))
            .background(Color(0xFF1A2029)),
    )
}

/**
 * Lazy-list key for a continue-watching entry, taken from contentKey alone. Compose requires keys
 * to be unique within one list, so entries must not share a contentKey.
 */
private fun continueWatchingKey(index: Int, item: WatchProgressEntity): Any = item.contentKey

/**
 * Same keying rule for catalog cards, using item.key. Keyed items let Compose keep each card's
 * state attached to the same item when the list changes order.
 */
private fun catalogItemKey(index: Int, item: CatalogItemEntity): Any = item.key

/**
 * Emits one lazy item per progress entry, in list order. An empty entries list emits nothing, with
 * no placeholders, unlike catalogRow. Every other parameter is forwarded unchanged to
 * ContinueWatchingItem together with the index and the full entries list.
 */
fun LazyListScope.continueWatchingRow(
    entries: List<WatchProgressEntity>,
    catalogByKey: Map<*, *>,
    details: CatalogRepository,
    cardWidth: Dp,
    artworkByKey: Map<*, *>,
    continueFocusRequester: FocusRequester,
    firstRowFocusRequester: FocusRequester,
    dpadQueue: DpadFocusQueue,
    catalogItems: List<*>,
    rowScrollState: ScrollState,
    continueItems: List<*>,
    clickState: MutableState<*>,
    cardRowListState: LazyListState,
    progressRowListState: LazyListState,
    ratedRowListState: LazyListState,
    newItems: List<*>,
    newRowListState: LazyListState,
    savedItems: List<*>,
    continueHasFocus: MutableState<*>,
    onPlayContinueWatching: (WatchProgressEntity) -> Unit,
    visible: State<*>,
    artworkCache: SnapshotStateMap<*, *>,
    continueFocusedColumn: MutableIntState,
) {
    itemsIndexed(
        entries,
        key = { index, row -> continueWatchingKey(index, row) },
    ) { index, row ->
        ContinueWatchingItem(
            index,
            row,
            entries,
            catalogByKey,
            details,
            cardWidth,
            artworkByKey,
            continueFocusRequester,
            firstRowFocusRequester,
            dpadQueue,
            catalogItems,
            rowScrollState,
            continueItems,
            clickState,
            cardRowListState,
            progressRowListState,
            ratedRowListState,
            newItems,
            newRowListState,
            savedItems,
            continueHasFocus,
            onPlayContinueWatching,
            visible,
            artworkCache,
            continueFocusedColumn,
        )
    }
}

/**
 * Binds the last two arguments of navigateRow to 0 and 1 and forwards the other sixteen in order.
 * The Boolean from navigateRow is returned as is.
 */
fun navigateRowAt0Forward(
    queue: DpadFocusQueue,
    firstItems: List<*>,
    firstFocus: FocusRequester,
    secondItems: List<*>,
    firstState: LazyListState,
    firstMap: Map<*, *>,
    secondState: LazyListState,
    secondFocus: FocusRequester,
    thirdState: LazyListState,
    thirdItems: List<*>,
    fourthState: LazyListState,
    fourthItems: List<*>,
    rowFocusMap: SnapshotStateMap<*, *>,
    scrollState: ScrollState,
    focusedRow: MutableIntState,
    focusedIndex: MutableState<*>,
): Boolean = navigateRow(
    queue,
    firstItems,
    firstFocus,
    secondItems,
    firstState,
    firstMap,
    secondState,
    secondFocus,
    thirdState,
    thirdItems,
    fourthState,
    fourthItems,
    rowFocusMap,
    scrollState,
    focusedRow,
    focusedIndex,
    0,
    1,
)

/**
 * Same forwarding, with the fixed pair 4 and 1.
 */
fun navigateRowAt4Forward(
    queue: DpadFocusQueue,
    firstItems: List<*>,
    firstFocus: FocusRequester,
    secondItems: List<*>,
    firstState: LazyListState,
    firstMap: Map<*, *>,
    secondState: LazyListState,
    secondFocus: FocusRequester,
    thirdState: LazyListState,
    thirdItems: List<*>,
    fourthState: LazyListState,
    fourthItems: List<*>,
    rowFocusMap: SnapshotStateMap<*, *>,
    scrollState: ScrollState,
    focusedRow: MutableIntState,
    focusedIndex: MutableState<*>,
): Boolean = navigateRow(
    queue,
    firstItems,
    firstFocus,
    secondItems,
    firstState,
    firstMap,
    secondState,
    secondFocus,
    thirdState,
    thirdItems,
    fourthState,
    fourthItems,
    rowFocusMap,
    scrollState,
    focusedRow,
    focusedIndex,
    4,
    1,
)

/**
 * Shares the value 4 with navigateRowAt4Forward and differs only in passing -1 instead of 1 as the
 * last argument.
 */
fun navigateRowAt4Back(
    queue: DpadFocusQueue,
    firstItems: List<*>,
    firstFocus: FocusRequester,
    secondItems: List<*>,
    firstState: LazyListState,
    firstMap: Map<*, *>,
    secondState: LazyListState,
    secondFocus: FocusRequester,
    thirdState: LazyListState,
    thirdItems: List<*>,
    fourthState: LazyListState,
    fourthItems: List<*>,
    rowFocusMap: SnapshotStateMap<*, *>,
    scrollState: ScrollState,
    focusedRow: MutableIntState,
    focusedIndex: MutableState<*>,
): Boolean = navigateRow(
    queue,
    firstItems,
    firstFocus,
    secondItems,
    firstState,
    firstMap,
    secondState,
    secondFocus,
    thirdState,
    thirdItems,
    fourthState,
    fourthItems,
    rowFocusMap,
    scrollState,
    focusedRow,
    focusedIndex,
    4,
    -1,
)

/**
 * Same forwarding, with the fixed pair 3 and 1.
 */
fun navigateRowAt3Forward(
    queue: DpadFocusQueue,
    firstItems: List<*>,
    firstFocus: FocusRequester,
    secondItems: List<*>,
    firstState: LazyListState,
    firstMap: Map<*, *>,
    secondState: LazyListState,
    secondFocus: FocusRequester,
    thirdState: LazyListState,
    thirdItems: List<*>,
    fourthState: LazyListState,
    fourthItems: List<*>,
    rowFocusMap: SnapshotStateMap<*, *>,
    scrollState: ScrollState,
    focusedRow: MutableIntState,
    focusedIndex: MutableState<*>,
): Boolean = navigateRow(
    queue,
    firstItems,
    firstFocus,
    secondItems,
    firstState,
    firstMap,
    secondState,
    secondFocus,
    thirdState,
    thirdItems,
    fourthState,
    fourthItems,
    rowFocusMap,
    scrollState,
    focusedRow,
    focusedIndex,
    3,
    1,
)

/**
 * Pairs 3 with -1, the opposite sign to navigateRowAt3Forward.
 */
fun navigateRowAt3Back(
    queue: DpadFocusQueue,
    firstItems: List<*>,
    firstFocus: FocusRequester,
    secondItems: List<*>,
    firstState: LazyListState,
    firstMap: Map<*, *>,
    secondState: LazyListState,
    secondFocus: FocusRequester,
    thirdState: LazyListState,
    thirdItems: List<*>,
    fourthState: LazyListState,
    fourthItems: List<*>,
    rowFocusMap: SnapshotStateMap<*, *>,
    scrollState: ScrollState,
    focusedRow: MutableIntState,
    focusedIndex: MutableState<*>,
): Boolean = navigateRow(
    queue,
    firstItems,
    firstFocus,
    secondItems,
    firstState,
    firstMap,
    secondState,
    secondFocus,
    thirdState,
    thirdItems,
    fourthState,
    fourthItems,
    rowFocusMap,
    scrollState,
    focusedRow,
    focusedIndex,
    3,
    -1,
)

/**
 * Builds one catalog row: optional placeholders first, then one keyed CatalogRowItem per entry.
 * Each item receives its index, the item, the whole rowItems list and every other parameter
 * unchanged.
 */
fun LazyListScope.catalogRow(
    rowItems: List<CatalogItemEntity>,
    featured: HomeFeatured,
    cardWidth: Dp,
    heroItems: List<*>,
    heroFocusRequester: FocusRequester,
    continueItems: List<*>,
    continueFocusRequester: FocusRequester,
    movieItems: List<*>,
    rowFocusRequester: FocusRequester,
    dpadQueue: DpadFocusQueue,
    seriesItems: List<*>,
    rowScrollState: ScrollState,
    nextRowFocusRequester: FocusRequester,
    recentItems: List<*>,
    clickState: MutableState<*>,
    cardRowListState: LazyListState,
    catalogByKey: Map<*, *>,
    progressRowListState: LazyListState,
    firstRowFocusRequester: FocusRequester,
    ratedRowListState: LazyListState,
    newItems: List<*>,
    newRowListState: LazyListState,
    savedItems: List<*>,
    rowHasFocus: MutableState<*>,
    onSelect: (CatalogItemEntity) -> Unit,
    rowFocusMap: SnapshotStateMap<*, *>,
    focusedRow: MutableIntState,
) {
    // Placeholder cards while this row is still empty but featured movies or series exist.
    if (rowItems.isEmpty() && (featured.movies.isNotEmpty() || featured.series.isNotEmpty())) {
        // Always exactly four placeholders, however many featured items exist. With rowItems empty
        // and featured.movies holding 3 entries, the row shows 4 dark cards and nothing else. If
        // featured has no movies or series either, the row emits no items at all. These
        // placeholder items carry no explicit key.
        items(4) { index -> catalogPlaceholderItem(cardWidth, index) }
    }
    // Runs even after the placeholders, but placeholders appear only when rowItems is empty, so
    // placeholders and real cards never show together.
    itemsIndexed(
        rowItems,
        key = { index, item -> catalogItemKey(index, item) },
    ) { index, item ->
        CatalogRowItem(
            index,
            item,
            rowItems,
            heroItems,
            heroFocusRequester,
            continueItems,
            continueFocusRequester,
            movieItems,
            rowFocusRequester,
            cardWidth,
            dpadQueue,
            seriesItems,
            rowScrollState,
            nextRowFocusRequester,
            recentItems,
            clickState,
            cardRowListState,
            catalogByKey,
            progressRowListState,
            firstRowFocusRequester,
            ratedRowListState,
            newItems,
            newRowListState,
            savedItems,
            rowHasFocus,
            onSelect,
            rowFocusMap,
            focusedRow,
        )
    }
}
