/*
 * Records which category row has focus: the row's index goes into a one-slot array shared with the
 * caller, and the category id is stored for the live route in the screen state store.
 */
package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore

class CategoryFocusAction(
    private val categoryFocusedIndex: IntArray,
    private val index: Int,
    private val screenState: ScreenStateStore,
    private val category: CategoryEntity,
) : () -> Unit {
    override fun invoke() {
        categoryFocusedIndex[0] = index
        screenState.focusedCategory[AppRoute.LIVE] = category.id
    }
}
