/*
 * Records which category row holds focus, both in slot 0 of the shared index array and in the
 * per-route focused-category entry of ScreenStateStore.
 */
package br.com.torrevia.iptv.ui.components

import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore

internal class CategoryFocusAction(
    private val categoryFocusedIndex: IntArray,
    private val categoryIndex: Int,
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val category: CategoryEntity,
) : () -> Unit {
    override fun invoke() {
        // Slot 0 is the only slot this class reads or writes.
        categoryFocusedIndex[0] = categoryIndex
        screenState.focusedCategory[route] = category.id
    }
}
