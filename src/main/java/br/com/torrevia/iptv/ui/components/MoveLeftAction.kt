/*
 * Binds one grid cell's Left key to movePoster as a Boolean-returning callback. The cell's index,
 * its grid and category-pane state, and the navigation scope and job holder are captured at
 * construction. Each invocation supplies a step of one column to the left and returns movePoster's
 * result as is.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * navigationJobState is shared as a holder, not a Job value. Any Job placed in it is therefore
 * visible to every action built with the same holder, across all four directions. A change to
 * showCategoryPane or categories reaches only actions constructed after that change.
 */
internal class MoveLeftAction(
    private val index: Int,
    private val gridFocusQueue: DpadFocusQueue,
    private val gridColumns: Int,
    private val topNavRequester: FocusRequester,
    private val showCategoryPane: Boolean,
    private val categories: List<CategoryEntity>,
    private val itemsForCategoryState: MutableState<List<CatalogItemEntity>>,
    private val gridState: LazyGridState,
    private val itemRequesterCache: Map<String, FocusRequester>,
    private val selectedCategoryState: MutableState<String>,
    private val categoryListState: LazyListState,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val navigationJobState: MutableState<Job?>,
) : () -> Boolean {
    /**
     * Left passes deltaColumn -1 and deltaRow 0; the other direction actions pass identical
     * arguments and differ only in their delta.
     */
    override fun invoke(): Boolean = movePoster(gridFocusQueue, gridColumns, topNavRequester, showCategoryPane, categories, itemsForCategoryState, gridState, itemRequesterCache, selectedCategoryState, categoryListState, categoryRequesters, navigationScope, navigationJobState, index, deltaColumn = -1, deltaRow = 0)
}
