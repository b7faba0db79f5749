/*
 * Right-arrow action for one poster in the catalog grid, packaged as an object that fits wherever
 * a () -> Boolean callback is expected. Calling it forwards every constructor value unchanged to
 * movePoster with deltaColumn = 1 and returns movePoster's Boolean as is. The MutableState
 * holders, focus requesters and scroll states are shared references, so movePoster works on live
 * state.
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
 * index, gridColumns, showCategoryPane and categories are stored as plain values, so a new
 * instance is needed when any of them changes.
 */
class MovePosterRight(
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
    private val navigationJobState: MutableState<Job?>
) : () -> Boolean {
    /**
     * Only deltaColumn is given; deltaRow takes whatever default movePoster declares.
     */
    override fun invoke(): Boolean = movePoster(
            gridFocusQueue = gridFocusQueue,
            gridColumns = gridColumns,
            index = index,
            deltaColumn = 1,
            topNavRequester = topNavRequester,
            showCategoryPane = showCategoryPane,
            categories = categories,
            itemsForCategoryState = itemsForCategoryState,
            gridState = gridState,
            itemRequesterCache = itemRequesterCache,
            selectedCategoryState = selectedCategoryState,
            categoryListState = categoryListState,
            categoryRequesters = categoryRequesters,
            navigationScope = navigationScope,
            navigationJobState = navigationJobState
        )
}
