/*
 * Shows a catalog grid for one content type, with an optional category pane. The selected category
 * is loaded in pages from the repository, and the grid fetches more pages as the user scrolls near
 * the end. Scroll position and focus are kept per route in the ScreenStateStore, so returning to
 * the route restores them. When virtualItems is given, that list replaces category paging. The
 * effects below share the state holders declared first, and everything is handed to
 * CatalogGridContent for drawing and D-pad handling.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Number of items requested per catalog.page call; a page shorter than this marks the end of the
 * category.
 */
private const val CATALOG_GRID_PAGE_SIZE = 200
/**
 * A new page is fetched once the last visible index comes within gridColumns times this many items
 * of the end; with 5 columns and 200 items loaded, that happens at index 185.
 */
private const val CATALOG_GRID_PREFETCH_ROWS = 3

/**
 * Accepts a whole number 0 to 9 with at most one decimal digit, or 10 and 10.0; "7.5" matches,
 * while "75" and "10.5" do not.
 */
internal val CATALOG_RATING_PATTERN = Regex("""^(?:10(?:\.0)?|[0-9](?:\.[0-9])?)${'$'}""")

@Composable
fun CatalogGridScreen(
    type: String,
    title: String,
    route: AppRoute,
    catalog: CatalogRepository,
    screenState: ScreenStateStore,
    adultAccessManager: AdultAccessManager,
    backgroundUrl: String = "",
    restoreFocusKey: String? = null,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    categoryFilter: (CategoryEntity) -> Boolean = { true },
    virtualItems: List<CatalogItemEntity>? = null,
    showCategoryPane: Boolean = true,
    onItemClick: (CatalogItemEntity) -> Unit
) {
    // Starts as an empty list until the flow emits, so the effects below that depend on categories
    // return early at first.
    val categories by catalog.categories(type).collectAsState(emptyList())
    val visibleCategories = remember(categories, categoryFilter) { categories.filter(categoryFilter) }
    val catalogRevision by catalog.catalogRevision.collectAsState()

    // Restored from the saved selection for this route; a blank value makes the page loader skip
    // loading.
    val selectedCategoryState = remember { mutableStateOf(screenState.selectedCategory[route] ?: "") }
    var selectedCategory by selectedCategoryState
    // The State object itself is kept because it is passed to CatalogGridContent and
    // requestGridFocus, which read the current list through it.
    val itemsForCategoryState = remember { mutableStateOf(emptyList<CatalogItemEntity>()) }
    var itemsForCategory by itemsForCategoryState
    // Zero-based index of the last page merged into itemsForCategory.
    var loadedPage by remember { mutableStateOf(0) }
    var pageLoading by remember { mutableStateOf(false) }
    var pageEndReached by remember { mutableStateOf(false) }
    val focusedItemKeyState = remember { mutableStateOf<String?>(null) }
    val focusedCategoryKeyState = remember { mutableStateOf<String?>(null) }
    // Stays null until the first load finishes, which lets the loader tell a first restore apart
    // from a category switch.
    var loadedCategory by remember { mutableStateOf<String?>(null) }

    val configuration = LocalConfiguration.current
    val gridColumns = DpadNavigation.posterColumns(configuration.screenWidthDp)
    val posterWidth = when {
        configuration.screenWidthDp < 850 -> 180.dp
        configuration.screenWidthDp < 1100 -> 210.dp
        else -> 235.dp
    }
    val scope = rememberCoroutineScope()
    val pendingFocusKeyState = remember { mutableStateOf<String?>(null) }

    // A fresh queue is made per category and route, and the effect below cancels the replaced one.
    val gridFocusQueue = remember(selectedCategory, route) { DpadFocusQueue(scope) }
    DisposableEffect(gridFocusQueue) {
        onDispose { gridFocusQueue.cancel() }
    }

    val categoryListState = rememberLazyListState()
    // Opens at the saved scroll position for the route, with negative values clamped to 0.
    val gridState = rememberLazyGridState(
        screenState.scrollIndex[route]?.coerceAtLeast(0) ?: 0,
        screenState.scrollOffset[route]?.coerceAtLeast(0) ?: 0
    )
    // Tied to selectedCategory so each category starts with an empty set; the loaders also clear
    // it after reloading items.
    val ratingRequested = remember(selectedCategory) { mutableSetOf<String>() }
    val categoryIds = remember(visibleCategories) { visibleCategories.map { it.id } }
    val itemKeys = remember(itemsForCategory) { itemsForCategory.map { it.key } }
    // Prefers the saved focused category, then the saved selected one, then the first category,
    // counting only ids still visible; this is null when no category is visible.
    val entryCategoryKey = remember(categoryIds) {
        screenState.focusedCategory[route]?.takeIf { it in categoryIds }
            ?: screenState.selectedCategory[route]?.takeIf { it in categoryIds }
            ?: categoryIds.firstOrNull()
    }
    // A new requester is made for every category id whenever the ids, the entry requester or the
    // entry key change.
    val categoryRequesters = remember(categoryIds, contentEntryRequester, entryCategoryKey) {
        categoryIds.associateWith { FocusRequester() }
    }
    val itemRequesterCache = remember(selectedCategory, route) { mutableMapOf<String, FocusRequester>() }
    // Stays null while the category pane is shown; otherwise the grid is the entry point, at the
    // saved focused item or the first item.
    val entryItemKey = remember(showCategoryPane, itemKeys) {
        if (showCategoryPane) {
            null
        } else {
            screenState.focusedItem[route]?.takeIf { it in itemKeys } ?: itemKeys.firstOrNull()
        }
    }
    // A one-slot array used as a mutable holder shared with the content, reset to 0 when the
    // category ids change.
    val lastCategoryIndex = remember(categoryIds) { intArrayOf(0) }
    val categoryFocusQueue = remember(categoryIds) { DpadFocusQueue(scope) }
    DisposableEffect(categoryFocusQueue) {
        onDispose { categoryFocusQueue.cancel() }
    }

    // Scrolls the category list to the entry category; nothing happens when that category is not
    // found.
    LaunchedEffect(categoryIds) {
        val index = visibleCategories.indexOfFirst { it.id == entryCategoryKey }
        if (index >= 0) categoryListState.scrollToItem(index)
    }

    val entryItemRequester = remember(entryItemKey) { FocusRequester() }

    // Keeps the selected category valid and away from locked adult categories.
    LaunchedEffect(visibleCategories, virtualItems) {
        if (virtualItems != null) return@LaunchedEffect
        if (visibleCategories.isEmpty()) return@LaunchedEffect
        val current = visibleCategories.firstOrNull { it.id == selectedCategory }
        // The && binds first, so a new category is picked when the current one is missing or is
        // adult while access is locked; the first non-adult category wins, else the first
        // category.
        if (current == null || AdultContentPolicy.isAdult(current) && !adultAccessManager.isUnlocked()) {
            selectedCategory = visibleCategories.firstOrNull { !AdultContentPolicy.isAdult(it) }?.id
                ?: visibleCategories.first().id
        }
        // A saved focused category that is no longer visible is replaced by the selection.
        if (screenState.focusedCategory[route] !in visibleCategories.map { it.id }) {
            screenState.focusedCategory[route] = selectedCategory
        }
    }

    // Virtual mode: the given list is shown as is, with duplicates removed by key while keeping
    // the first occurrence.
    LaunchedEffect(virtualItems, catalogRevision) {
        val items = virtualItems ?: return@LaunchedEffect
        val distinctItems = items.distinctBy { it.key }
        itemsForCategory = distinctItems
        loadedPage = 0
        pageLoading = false
        // Marking the end reached keeps paging off for a list that has no pages.
        pageEndReached = true
        ratingRequested.clear()
        // The category of the first item becomes the selection, so the category state follows the
        // virtual list.
        val categoryId = distinctItems.firstOrNull()?.categoryId.orEmpty()
        if (categoryId.isNotBlank()) {
            selectedCategory = categoryId
            screenState.selectedCategory[route] = categoryId
            screenState.focusedCategory[route] = categoryId
        }
        // For an empty list, lastIndex is -1 and is raised to 0 so coerceIn gets a valid range.
        val restoreIndex = (screenState.scrollIndex[route] ?: 0).coerceIn(0, distinctItems.lastIndex.coerceAtLeast(0))
        if (loadedCategory == null && distinctItems.isNotEmpty()) {
            gridState.scrollToItem(restoreIndex, screenState.scrollOffset[route] ?: 0)
        }
        // A marker value means the next run no longer counts as a first restore, so the scroll is
        // not reset again.
        loadedCategory = "__virtual__:${route.name}"
    }

    LaunchedEffect(selectedCategory, visibleCategories.size, catalogRevision, virtualItems) {
        if (virtualItems != null) return@LaunchedEffect
        if (selectedCategory.isBlank()) return@LaunchedEffect
        // A change is only a switch after an earlier load; the first load for a saved category is
        // a restore instead.
        val categoryChanged = loadedCategory != null && loadedCategory != selectedCategory
        val restoringSaved = loadedCategory == null && screenState.selectedCategory[route] == selectedCategory
        val restoreIndex = if (!categoryChanged) screenState.scrollIndex[route]?.coerceAtLeast(0) ?: 0 else 0
        val restoreOffset = if (!categoryChanged) screenState.scrollOffset[route]?.coerceAtLeast(0) ?: 0 else 0
        screenState.selectedCategory[route] = selectedCategory

        // Load every page up to the one holding the saved scroll index so it can be restored.
        val lastPage = restoreIndex / CATALOG_GRID_PAGE_SIZE
        // Example: a saved index of 450 gives lastPage 2 and capacity 600, so pages 0, 1 and 2 are
        // requested in order.
        val capacity = (lastPage + 1) * CATALOG_GRID_PAGE_SIZE
        val loaded = ArrayList<CatalogItemEntity>(capacity)
        val seenKeys = HashSet<String>(capacity)
        var page = 0
        var previousPage = 0
        var endReached = false
        while (true) {
            val result = catalog.page(type, selectedCategory, page, CATALOG_GRID_PAGE_SIZE)
            // An empty page steps back to the previous page number, so loadedPage points at the
            // last page that had items.
            if (result.isEmpty()) {
                page = previousPage
                endReached = true
                break
            }
            // seenKeys drops keys repeated across pages, keeping the first one seen.
            loaded += result.filter { seenKeys.add(it.key) }
            if (result.size < CATALOG_GRID_PAGE_SIZE) {
                endReached = true
                break
            }
            if (page == lastPage) break
            previousPage = page
            page++
        }

        itemsForCategory = loaded
        loadedPage = page
        pageEndReached = endReached
        pageLoading = false
        ratingRequested.clear()
        // Switching category clears the saved focus, row, column and scroll for the route and
        // jumps to the top.
        if (categoryChanged) {
            screenState.focusedItem.remove(route)
            screenState.rowIndex[route] = 0
            screenState.columnIndex[route] = 0
            screenState.scrollIndex[route] = 0
            screenState.scrollOffset[route] = 0
            runCatching { gridState.scrollToItem(0) }
        } else if ((restoringSaved || loadedCategory == selectedCategory) && itemsForCategory.isNotEmpty()) {
            val index = restoreIndex.coerceIn(0, itemsForCategory.lastIndex)
            runCatching { gridState.scrollToItem(index, restoreOffset) }
        }
        // Recorded last so the next run of this effect can detect a category switch.
        loadedCategory = selectedCategory
    }

    // Fetches the next page when the last visible item nears the end of the loaded list.
    LaunchedEffect(gridState, selectedCategory, catalogRevision, gridColumns, virtualItems) {
        if (virtualItems != null) return@LaunchedEffect
        // Only one prefetch runs at a time, so a flag still set here was left by a cancelled fetch.
        pageLoading = false
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                if (pageLoading || pageEndReached) return@collect
                // Example: 200 items in 4 columns give 188, so scrolling returns early until the
                // last visible index reaches 188.
                if (lastVisible < itemsForCategory.size - gridColumns * CATALOG_GRID_PREFETCH_ROWS) return@collect
                pageLoading = true
                val nextPage = loadedPage + 1
                // Only keys not already in the list are appended; a short page ends paging for
                // this category.
                val result = catalog.page(type, selectedCategory, nextPage, CATALOG_GRID_PAGE_SIZE)
                val knownKeys = itemsForCategory.mapTo(HashSet()) { it.key }
                itemsForCategory = itemsForCategory + result.filter { knownKeys.add(it.key) }
                loadedPage = nextPage
                pageEndReached = result.size < CATALOG_GRID_PAGE_SIZE
                pageLoading = false
            }
    }

    // Writes every scroll change into the store so a later visit can restore the position.
    LaunchedEffect(gridState, route) {
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (index, offset) ->
                screenState.scrollIndex[route] = index
                screenState.scrollOffset[route] = offset
            }
    }

    // Reruns when the item keys change, so a key not found yet is tried again once more pages
    // arrive.
    LaunchedEffect(itemKeys, selectedCategory, restoreFocusKey) {
        val key = restoreFocusKey ?: return@LaunchedEffect
        val index = itemsForCategory.indexOfFirst { it.key == key }
        if (index >= 0) {
            requestGridFocus(gridState, itemRequesterCache, itemsForCategoryState, index)
        }
    }

    // Requests ratings for the movie and series posters currently on screen.
    LaunchedEffect(selectedCategory, type, itemKeys, virtualItems != null) {
        if (virtualItems != null) return@LaunchedEffect
        if (type != "movie" && type != "series") return@LaunchedEffect
        if (itemsForCategory.isEmpty()) return@LaunchedEffect
        // collectLatest cancels a running enrichRatings call when the visible set changes.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.map { it.index } }
            .distinctUntilChanged()
            .collectLatest { visibleIndexes ->
                val pending = visibleIndexes
                    .mapNotNull { itemsForCategory.getOrNull(it) }
                    .filter { ratingRequested.add(it.key) }
                if (pending.isNotEmpty()) {
                    try {
                        catalog.enrichRatings(pending)
                    } catch (e: CancellationException) {
                        // Keys of a cancelled request are removed so they can be requested again,
                        // and the cancellation is rethrown.
                        pending.forEach { ratingRequested.remove(it.key) }
                        throw e
                    }
                }
            }
    }

    ScreenBackground(backgroundUrl, scrim = Color.Transparent) {
        // State objects and holders are passed in so the content reads and writes the same state
        // as the effects above.
        CatalogGridContent(
            showCategoryPane,
            adultAccessManager,
            onItemClick,
            posterWidth,
            visibleCategories,
            gridColumns,
            gridState,
            itemRequesterCache,
            screenState,
            route,
            gridFocusQueue,
            topNavRequester,
            scope,
            categoryListState,
            categoryRequesters,
            title,
            contentEntryRequester,
            entryCategoryKey,
            categoryFocusQueue,
            lastCategoryIndex,
            itemsForCategoryState,
            pendingFocusKeyState,
            selectedCategoryState,
            focusedItemKeyState,
            focusedCategoryKeyState,
            entryItemRequester,
            entryItemKey
        )
    }
}
