/*
 * Records where focus sits in the grid for a route: the item's key, its row and the column given
 * by the caller.
 */
package br.com.torrevia.iptv.ui.components

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore

class SaveFocusPosition(
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val item: CatalogItemEntity,
    private val index: Int,
    private val gridColumns: Int,
    private val column: Int
) : () -> Unit {
    override fun invoke() {
            screenState.focusedItem[route] = item.key
            // Row is index / gridColumns, e.g. 7 / 5 = 1; gridColumns must be nonzero.
            screenState.rowIndex[route] = index / gridColumns
            screenState.columnIndex[route] = column
        }
}
