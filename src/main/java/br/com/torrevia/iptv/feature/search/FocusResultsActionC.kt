/*
 * Same contract as FocusResultsAction: it stores the focusResults arguments and, on invoke, tries
 * to focus the first search result, returning false if there are none or loading is still running.
 */
package br.com.torrevia.iptv.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import kotlinx.coroutines.CoroutineScope

internal class FocusResultsActionC(
    private val displayItems: List<CatalogItemEntity>,
    private val scope: CoroutineScope,
    private val searchLoading: MutableState<Boolean>,
    private val popularLoading: MutableState<Boolean>,
    private val screenState: ScreenStateStore,
    private val gridState: LazyGridState,
    private val posterRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    /**
     * Each call re-reads the MutableState flags, so a later invoke can succeed after loading ends.
     */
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
