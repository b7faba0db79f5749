/*
 * Renders one cell of the catalog grid: for an index it picks the item, chooses which focus
 * requester the poster card uses, and wires click, focus and the four D-pad directions to separate
 * action objects. All screen-level state arrives once through the constructor and is shared by
 * every cell. That state includes the requester cache, the grid and category list states, and the
 * MutableState holders for the selected category, its items, the pending adult item and the
 * running navigation job. Each callback object is wrapped in remember with the inputs it captures
 * as keys, so recomposition reuses it until one of those inputs changes.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Built once per grid and invoked per index as the grid's item content; items and gridColumns must
 * match the list and column count the grid is laid out with, because the column arithmetic below
 * relies on both.
 */
internal class CatalogGridItemContent(
    private val items: List<CatalogItemEntity>,
    private val gridColumns: Int,
    private val showCategoryPane: Boolean,
    private val entryItemKey: String?,
    private val contentEntryRequester: FocusRequester?,
    private val virtualEntryRequester: FocusRequester,
    private val itemRequesterCache: MutableMap<String, FocusRequester>,
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val categories: List<CategoryEntity>,
    private val adultAccessManager: AdultAccessManager,
    private val onItemClick: (CatalogItemEntity) -> Unit,
    private val gridFocusQueue: DpadFocusQueue,
    private val gridState: LazyGridState,
    private val topNavRequester: FocusRequester,
    private val navigationScope: CoroutineScope,
    private val categoryListState: LazyListState,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val pendingAdultItem: MutableState<CatalogItemEntity?>,
    private val itemsForCategory: MutableState<List<CatalogItemEntity>>,
    private val selectedCategory: MutableState<String>,
    private val navigationJob: MutableState<Job?>
) {
    /**
     * The grid calls this for each composed index and again on every recomposition of that cell;
     * index must lie within items, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Position within the row: with 5 columns, index 12 is column 2 of the third row. A
        // gridColumns of zero throws ArithmeticException here.
        val column = index % gridColumns
        // Keyed on the item key, so the requester survives recomposition while the same item
        // occupies this slot, and a different item key gets a fresh one.
        val requester = remember(item.key) { FocusRequester() }
        // Without the category pane, the entry item shares the virtual entry requester so focus can enter the grid
        val effectiveRequester = if (showCategoryPane || item.key != entryItemKey || contentEntryRequester == null) requester else virtualEntryRequester
        val registerRequester = remember(itemRequesterCache, item, effectiveRequester) {
            GridRequesterRegistration(itemRequesterCache, item, effectiveRequester)
        }
        // The registration object is the effect body itself. With the item key and effective
        // requester as keys, it is disposed and run again when either changes, for example when
        // the entry item switches between its own requester and the virtual one.
        DisposableEffect(item.key, effectiveRequester, registerRequester)
        // Clicks go through AdultGatedItemClick, which also gets the pendingAdultItem holder; that
        // holder is not a key because it is the same MutableState field on every call.
        val onClick = remember(screenState, route, item, categories, adultAccessManager, onItemClick) {
            AdultGatedItemClick(screenState, route, item, categories, adultAccessManager, onItemClick, pendingAdultItem)
        }
        PosterCard(
            item = item,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 7.dp, vertical = 5.dp),
            requester = effectiveRequester,
            onDpadLeft = remember(
                gridFocusQueue, gridColumns, gridState, itemRequesterCache, topNavRequester, showCategoryPane,
                categories, navigationScope, categoryListState, categoryRequesters, index
            ) {
                // Each D-pad action is remembered against the values it captures, index included,
                // so an item that moves to another index gets a rebuilt action. The
                // selected-category, items-for-category and navigation-job holders are passed as
                // MutableState objects rather than values and are not keys, so anything read from
                // them is current at the time of the read.
                MoveLeftAction(
                    index = index,
                    gridFocusQueue = gridFocusQueue,
                    gridColumns = gridColumns,
                    topNavRequester = topNavRequester,
                    showCategoryPane = showCategoryPane,
                    categories = categories,
                    itemsForCategoryState = itemsForCategory,
                    gridState = gridState,
                    itemRequesterCache = itemRequesterCache,
                    selectedCategoryState = selectedCategory,
                    categoryListState = categoryListState,
                    categoryRequesters = categoryRequesters,
                    navigationScope = navigationScope,
                    navigationJobState = navigationJob
                )
            },
            onDpadUp = remember(
                gridFocusQueue, gridColumns, gridState, itemRequesterCache, topNavRequester, showCategoryPane,
                categories, navigationScope, categoryListState, categoryRequesters, index
            ) {
                // Same arguments and remember keys as the left action, so all four directions
                // share one view of grid, cache and category state.
                MoveUpAction(
                    index = index,
                    gridFocusQueue = gridFocusQueue,
                    gridColumns = gridColumns,
                    topNavRequester = topNavRequester,
                    showCategoryPane = showCategoryPane,
                    categories = categories,
                    itemsForCategoryState = itemsForCategory,
                    gridState = gridState,
                    itemRequesterCache = itemRequesterCache,
                    selectedCategoryState = selectedCategory,
                    categoryListState = categoryListState,
                    categoryRequesters = categoryRequesters,
                    navigationScope = navigationScope,
                    navigationJobState = navigationJob
                )
            },
            onDpadDown = remember(
                gridFocusQueue, gridColumns, gridState, itemRequesterCache, topNavRequester, showCategoryPane,
                categories, navigationScope, categoryListState, categoryRequesters, index
            ) {
                MoveDownAction(
                    index = index,
                    gridFocusQueue = gridFocusQueue,
                    gridColumns = gridColumns,
                    topNavRequester = topNavRequester,
                    showCategoryPane = showCategoryPane,
                    categories = categories,
                    itemsForCategoryState = itemsForCategory,
                    gridState = gridState,
                    itemRequesterCache = itemRequesterCache,
                    selectedCategoryState = selectedCategory,
                    categoryListState = categoryListState,
                    categoryRequesters = categoryRequesters,
                    navigationScope = navigationScope,
                    navigationJobState = navigationJob
                )
            },
            onDpadRight = remember(
                gridFocusQueue, gridColumns, gridState, itemRequesterCache, topNavRequester, showCategoryPane,
                categories, navigationScope, categoryListState, categoryRequesters, index
            ) {
                MoveRightAction(
                    index = index,
                    gridFocusQueue = gridFocusQueue,
                    gridColumns = gridColumns,
                    topNavRequester = topNavRequester,
                    showCategoryPane = showCategoryPane,
                    categories = categories,
                    itemsForCategoryState = itemsForCategory,
                    gridState = gridState,
                    itemRequesterCache = itemRequesterCache,
                    selectedCategoryState = selectedCategory,
                    categoryListState = categoryListState,
                    categoryRequesters = categoryRequesters,
                    navigationScope = navigationScope,
                    navigationJobState = navigationJob
                )
            },
            onFocused = remember(screenState, route, item, index, gridColumns, column) {
                // Focus is saved with both the index and its column; keying on index and column
                // means an item that moves records its new position.
                SaveFocusPosition(
                    screenState = screenState,
                    route = route,
                    item = item,
                    index = index,
                    gridColumns = gridColumns,
                    column = column
                )
            }
        )
    }
}
