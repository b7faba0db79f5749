/*
 * Steps category focus one row down: it asks the DpadFocusQueue for its current index, passing
 * categoryIndex, and queues the next index with a FocusCategoryAfterDown callback that later
 * focuses that row.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

private class MoveCategoryDown(
    private val categoryMoves: DpadFocusQueue,
    private val categoryIndex: Int,
    private val categories: List<CategoryEntity>,
    private val categoryListState: LazyListState,
    private val categoryRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        val currentIndex = categoryMoves.currentIndex(categoryIndex)
        // At the last row nothing is queued, but true is still returned, so the press counts as
        // handled. For example, with 5 categories and a current index of 4, no move is queued.
        if (currentIndex < categories.lastIndex) {
            categoryMoves.moveTo(
                currentIndex + 1,
                FocusCategoryAfterDown(categoryListState, categoryRequesters, categories)
            )
        }
        return true
    }
}
