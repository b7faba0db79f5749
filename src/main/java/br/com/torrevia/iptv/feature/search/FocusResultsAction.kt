/*
 * Moves D-pad focus into the search results grid, targeting the first item. focusResults declines
 * when the list is empty or either loading flag is set; otherwise it stores the item key in
 * ScreenStateStore at once and launches the scroll-and-focus step in the given scope.
 * FocusResultsAction holds the same arguments and calls focusResults on invoke.
 */
package br.com.torrevia.iptv.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun focusResults(
    displayItems: List<CatalogItemEntity>,
    scope: CoroutineScope,
    searchLoading: MutableState<Boolean>,
    popularLoading: MutableState<Boolean>,
    screenState: ScreenStateStore,
    gridState: LazyGridState,
    posterRequesters: Map<String, FocusRequester>
): Boolean {
    // Returns false with no state change while results are empty or loading.
    if (displayItems.isEmpty() || searchLoading.value || popularLoading.value) return false

    val targetIndex = 0
    val targetItem = displayItems.getOrNull(targetIndex) ?: return false
    // This is set before launching, so the key is recorded even before the coroutine runs.
    screenState.focusedItem[AppRoute.SEARCH] = targetItem.key
    scope.launch {
        DpadNavigation.focusGridItem(
            state = gridState,
            index = targetIndex,
            requester = posterRequesters[targetItem.key]
        )
    }
    // true means focusing was started, not that it has finished.
    return true
}

internal class FocusResultsAction(
    private val displayItems: List<CatalogItemEntity>,
    private val scope: CoroutineScope,
    private val searchLoading: MutableState<Boolean>,
    private val popularLoading: MutableState<Boolean>,
    private val screenState: ScreenStateStore,
    private val gridState: LazyGridState,
    private val posterRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean = focusResults(
        displayItems,
        scope,
        searchLoading,
        popularLoading,
        screenState,
        gridState,
        posterRequesters
    )
}
