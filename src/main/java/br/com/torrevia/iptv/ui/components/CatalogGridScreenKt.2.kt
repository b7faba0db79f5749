/*
 * Moves D-pad focus around a catalog screen that has a grid of posters, an optional header and a
 * category list. A poster move either steps through the focus queue to another grid cell or leaves
 * the grid for the header or the selected category. Each focus change that must wait for scrolling
 * runs as a coroutine kept in the shared navigationJob, and a new one cancels the last.
 * requestGridFocus does the scroll, then retries focusing until the cell is composed.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.runtime.withFrameNanos

// Moves poster focus by one D-pad step; at the top edge focus goes to the header,
// at the left edge to the selected category. The key event is always consumed.
internal fun movePoster(
    queue: DpadFocusQueue,
    columns: Int,
    headerFocusRequester: FocusRequester?,
    hasFilters: Boolean,
    categories: List<CategoryEntity>,
    itemsState: MutableState<List<CatalogItemEntity>>,
    gridState: LazyGridState,
    itemRequesterCache: Map<String, FocusRequester>,
    selectedCategoryState: MutableState<String>,
    categoryFocusState: LazyListState,
    categoryFocusRequesters: Map<String, FocusRequester>,
    scope: CoroutineScope,
    navigationJob: MutableState<Job?>,
    fromIndex: Int,
    deltaColumn: Int,
    deltaRow: Int
): Boolean {
    val currentIndex = queue.currentIndex(fromIndex)
    // Column within the row, e.g. index 12 with 5 columns is column 2.
    val currentColumn = currentIndex % columns
    val targetIndex = if (deltaRow != 0) {
        // Up and down moves go through DpadNavigation with the item count, so it can return null
        // at the grid's top or bottom.
        DpadNavigation.verticalTarget(currentIndex, itemsState.value.size, columns, deltaRow)
    } else when {
        deltaColumn < 0 && currentColumn > 0 -> currentIndex - 1
        // A right move stays in its row and stops at the last item: with 5 columns and 13 items,
        // index 12 gives null.
        deltaColumn > 0 && currentColumn < columns - 1 && currentIndex < itemsState.value.lastIndex -> currentIndex + 1
        else -> null
    }
    when {
        targetIndex != null -> queue.moveTo(targetIndex) { index ->
            requestGridFocus(gridState, itemRequesterCache, itemsState, index)
        }
        // Only the first row, where index is below columns, leaves upward; the queue is cancelled
        // before focus goes elsewhere.
        deltaRow < 0 && currentIndex < columns && headerFocusRequester != null -> {
            queue.cancel()
            headerFocusRequester.requestFocus()
        }
        deltaColumn < 0 && currentColumn == 0 && hasFilters -> {
            queue.cancel()
            val selectedId = selectedCategoryState.value
            // An unknown selected id gives -1, coerced to 0, so the first category is used; with
            // no categories getOrNull gives null and nothing moves.
            val categoryIndex = categories.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
            categories.getOrNull(categoryIndex)?.let { category ->
                navigateFocus(scope, navigationJob) {
                    DpadNavigation.focusListItem(
                        state = categoryFocusState,
                        index = categoryIndex,
                        requester = categoryFocusRequesters[category.id]
                    )
                }
            }
        }
    }
    // Returning true even when no target exists keeps the key from reaching other handlers.
    return true
}

/**
 * Finds the category the same way as the left-edge branch of movePoster.
 */
private fun focusCategories(
    categories: List<CategoryEntity>,
    selectedCategoryState: MutableState<String>,
    categoryFocusState: LazyListState,
    categoryFocusRequesters: Map<String, FocusRequester>,
    scope: CoroutineScope,
    navigationJob: MutableState<Job?>
) {
    val selectedId = selectedCategoryState.value
    val index = categories.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    categories.getOrNull(index)?.id?.let { categoryId ->
        navigateFocus(scope, navigationJob) {
            DpadNavigation.focusListItem(categoryFocusState, index, categoryFocusRequesters[categoryId])
        }
    }
}

internal fun focusPosters(
    itemsState: MutableState<List<CatalogItemEntity>>,
    screenStateStore: ScreenStateStore,
    screen: AppRoute,
    gridState: LazyGridState,
    itemRequesterCache: Map<String, FocusRequester>,
    scope: CoroutineScope,
    navigationJob: MutableState<Job?>
) {
    val focusedKey = screenStateStore.focusedItem[screen]
    // With no stored key or a key no longer in the list, the first poster is chosen.
    val targetIndex = itemsState.value.indexOfFirst { it.key == focusedKey }.coerceAtLeast(0)
    if (itemsState.value.isNotEmpty()) {
        navigateFocus(scope, navigationJob) {
            requestGridFocus(gridState, itemRequesterCache, itemsState, targetIndex)
        }
    }
}

// Cancels the focus move still running, if any, and keeps the new one so the next call can
// cancel it.
internal fun navigateFocus(scope: CoroutineScope, navigationJob: MutableState<Job?>, block: suspend () -> Unit) {
    // Cancelling first stops an older scroll-and-focus from taking focus back after the new one.
    navigationJob.value?.cancel()
    navigationJob.value = scope.launch { block() }
}

// Scrolls the poster at index into view and focuses it, retrying over a few frames while the cell
// is not composed yet.
internal suspend fun requestGridFocus(
    gridState: LazyGridState,
    itemRequesterCache: Map<String, FocusRequester>,
    itemsState: MutableState<List<CatalogItemEntity>>,
    index: Int
) {
    // An index past the list ends here, before any scroll.
    val itemKey = itemsState.value.getOrNull(index)?.key ?: return
    DpadNavigation.revealGridItem(gridState, index)
    // At most four tries, one frame apart; if all fail, focus stays where it was.
    repeat(4) {
        if (runCatching { itemRequesterCache[itemKey]?.requestFocus() }.getOrNull() == true) return
        // Waiting a frame gives the lazy grid time to compose the revealed cell and its requester.
        withFrameNanos {}
    }
}
