/*
 * Focuses the category row at a given index after an upward move, by handing the list state, the
 * index and that row's requester to DpadNavigation.focusListItem.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.performance.DpadNavigation

internal class FocusCategoryAfterUp(
    private val categoryListState: LazyListState,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val categories: List<CategoryEntity>
) : suspend (Int) -> Unit {
    override suspend fun invoke(index: Int) {
        val state = categoryListState
        // An index outside categories throws here, and an id with no entry in the map gives a null
        // requester.
        val requester = categoryRequesters[categories[index].id]
        DpadNavigation.focusListItem(state, index, requester)
    }
}
