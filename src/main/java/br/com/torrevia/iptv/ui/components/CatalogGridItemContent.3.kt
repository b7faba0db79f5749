/*
 * Renders one catalog grid cell as a PosterCard and wires its click, D-pad and remote-play
 * callbacks. One instance holds state shared by every cell (the requester cache, screen store,
 * grid and category states), and invoke is called per cell with that cell's index. A click runs
 * the adult PIN check for the route and either records a pending open in screenState and
 * pendingAdultItem or calls onItemClick. Each D-pad key builds a navActionWithBack from the
 * current selection, and that action may reload a category through loadCategory with force set.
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
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Content of a single poster cell in the catalog grid.
class CatalogGridItemContent(
    private val items: List<CatalogItemEntity>,
    private val gridColumns: Int,
    private val itemRequesterCache: MutableMap<String, FocusRequester>,
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val categories: List<CatalogCategory>,
    private val adultAccessManager: AdultAccessManager,
    private val onItemClick: (CatalogItemEntity) -> Unit,
    private val gridFocusQueue: DpadFocusQueue,
    private val gridState: LazyGridState,
    private val topNavRequester: FocusRequester?,
    private val showCategoryPane: Boolean,
    private val navigationScope: CoroutineScope,
    private val categoryListState: LazyListState,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val pendingAdultItem: MutableState<Pair<String, AppRoute>?>,
    private val itemsForCategory: MutableState<List<CatalogItemEntity>>,
    private val selectedCategory: MutableState<CatalogCategory?>,
    private val navigationJob: MutableState<Job?>
) {
    /**
     * Requires 0 <= index < items.size, because items[index] throws outside that range.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Grid position comes from index and gridColumns, which must be positive. With 5 columns,
        // index 12 gives column 12 % 5 = 2, and the row computed further down is 12 / 5 = 2.
        val column = index % gridColumns
        // Keyed on item.key, so the requester survives recomposition but a cell slot that now
        // shows a different item gets a fresh one.
        val requester = remember(item.key) { FocusRequester() }
        // Keeps this cell's requester available for D-pad navigation while it is composed.
        DisposableEffect(item.key, requester) {
            // A second registration under the same key overwrites the first, so the latest
            // composition wins.
            itemRequesterCache[item.key] = requester
            // Cleanup runs when the cell leaves composition or when the key or requester changes.
            onDispose {
                // The identity check stops an older cell from removing a newer requester that has
                // already replaced it under the same key.
                if (itemRequesterCache[item.key] === requester) itemRequesterCache.remove(item.key)
            }
        }
        // Channels and every non-Series route pass the category count to the PIN check, while
        // Series passes only the item. When a PIN is needed, onItemClick is not called. Each arrow
        // key rebuilds the navigation action with a current category index found by key; if
        // nothing matches, -1 is coerced to 0. The selection callback skips indices that getOrNull
        // rejects and flags sameSelection when the keys match. Remote play stores
        // "route|key|index|column|row", so index 12 with 5 columns ends in "12|2|2".
        PosterCard(
            item = item,
            onClick = {
                val requires = when (route) { AppRoute.Channels -> adultAccessManager.channelsRequirePinFor(item, categories.size); AppRoute.Series -> adultAccessManager.seriesRequirePinFor(item); else -> adultAccessManager.moviesRequirePinFor(item, categories.size) }
                if (requires) { screenState.setPendingItemId(item.key); screenState.setPendingAction(PendingAction.Open); screenState.setPendingRoute(route); pendingAdultItem.value = item.key to route } else onItemClick(item)
            },
            modifier = Modifier.fillMaxWidth().padding(6.dp),
            requester = requester,
            onUp = { navActionWithBack(index = index, queue = gridFocusQueue, gridColumns = gridColumns, topNavRequester = topNavRequester, showCategoryPane = showCategoryPane, onSelectCategory = { newIndex -> val category = categories.getOrNull(newIndex); if (category != null) loadCategory(category = category, sameSelection = selectedCategory.value?.key == category.key, scope = navigationScope, itemsForCategory = itemsForCategory, gridState = gridState, itemRequesterCache = itemRequesterCache, selectedCategory = selectedCategory, navigationJob = navigationJob, force = true) }, categoryCount = categories.size, currentCategoryIndex = categories.indexOfFirst { it.key == selectedCategory.value?.key }.coerceAtLeast(0), categoryListState = categoryListState, categoryRequesters = categoryRequesters).onUp() },
            onDown = { navActionWithBack(index = index, queue = gridFocusQueue, gridColumns = gridColumns, topNavRequester = topNavRequester, showCategoryPane = showCategoryPane, onSelectCategory = { newIndex -> val category = categories.getOrNull(newIndex); if (category != null) loadCategory(category = category, sameSelection = selectedCategory.value?.key == category.key, scope = navigationScope, itemsForCategory = itemsForCategory, gridState = gridState, itemRequesterCache = itemRequesterCache, selectedCategory = selectedCategory, navigationJob = navigationJob, force = true) }, categoryCount = categories.size, currentCategoryIndex = categories.indexOfFirst { it.key == selectedCategory.value?.key }.coerceAtLeast(0), categoryListState = categoryListState, categoryRequesters = categoryRequesters).onDown() },
            onLeft = { navActionWithBack(index = index, queue = gridFocusQueue, gridColumns = gridColumns, topNavRequester = topNavRequester, showCategoryPane = showCategoryPane, onSelectCategory = { newIndex -> val category = categories.getOrNull(newIndex); if (category != null) loadCategory(category = category, sameSelection = selectedCategory.value?.key == category.key, scope = navigationScope, itemsForCategory = itemsForCategory, gridState = gridState, itemRequesterCache = itemRequesterCache, selectedCategory = selectedCategory, navigationJob = navigationJob, force = true) }, categoryCount = categories.size, currentCategoryIndex = categories.indexOfFirst { it.key == selectedCategory.value?.key }.coerceAtLeast(0), categoryListState = categoryListState, categoryRequesters = categoryRequesters).onLeft() },
            onRight = { navActionWithBack(index = index, queue = gridFocusQueue, gridColumns = gridColumns, topNavRequester = topNavRequester, showCategoryPane = showCategoryPane, onSelectCategory = { newIndex -> val category = categories.getOrNull(newIndex); if (category != null) loadCategory(category = category, sameSelection = selectedCategory.value?.key == category.key, scope = navigationScope, itemsForCategory = itemsForCategory, gridState = gridState, itemRequesterCache = itemRequesterCache, selectedCategory = selectedCategory, navigationJob = navigationJob, force = true) }, categoryCount = categories.size, currentCategoryIndex = categories.indexOfFirst { it.key == selectedCategory.value?.key }.coerceAtLeast(0), categoryListState = categoryListState, categoryRequesters = categoryRequesters).onRight() },
            onRemotePlay = { screenState.setMenuContext("${route.name}|${item.key}|$index|$column|${index / gridColumns}") }
        )
    }
}
