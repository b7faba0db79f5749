/*
 * Records a search result as focused: its index goes into the shared first array slot, and its
 * key, row and column into ScreenStateStore under AppRoute.SEARCH.
 */
package br.com.torrevia.iptv.feature.search

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore

internal class DpadFocusAction(
    private val dpadFocused: IntArray,
    private val index: Int,
    private val screenState: ScreenStateStore,
    private val item: CatalogItemEntity,
    private val column: Int
) : () -> Unit {
    override fun invoke() {
        dpadFocused[0] = index
        screenState.focusedItem[AppRoute.SEARCH] = item.key
        // The results grid has 5 columns.
        screenState.rowIndex[AppRoute.SEARCH] = index / 5
        screenState.columnIndex[AppRoute.SEARCH] = column
    }
}
