/*
 * Steps category focus one row up: it asks the DpadFocusQueue for its current index, passing
 * categoryIndex, and queues the previous index with a FocusCategoryAfterUp callback that later
 * focuses that row.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

private class MoveCategoryUp(
    private val categoryMoves: DpadFocusQueue,
    private val categoryIndex: Int,
    private val categoryListState: LazyListState,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val categories: List<CategoryEntity>
) : () -> Boolean {
    override fun invoke(): Boolean {
        val currentIndex = categoryMoves.currentIndex(categoryIndex)
        // At index 0 nothing is queued, but true is still returned, so the press counts as
        // handled. From index 3, the move queues index 2.
        if (currentIndex > 0) {
            categoryMoves.moveTo(
                currentIndex - 1,
                FocusCategoryAfterUp(categoryListState, categoryRequesters, categories)
            )
        }
        return true
    }
}
