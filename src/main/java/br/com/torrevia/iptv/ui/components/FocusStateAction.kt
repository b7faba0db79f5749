/*
 * When invoked, writes three entries into the screen-state store under this route: the focused
 * item's key, its grid row and its column.
 */
package br.com.torrevia.iptv.ui.components

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore

private class FocusStateAction(
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val item: CatalogItemEntity,
    private val index: Int,
    private val gridColumns: Int,
    private val column: Int,
) : () -> Unit {
    override fun invoke() {
        screenState.focusedItem[route] = item.key
        // The row comes from integer division, so index 7 with 3 columns lands on row 2; the
        // column is stored exactly as passed.
        screenState.rowIndex[route] = index / gridColumns
        screenState.columnIndex[route] = column
    }
}
