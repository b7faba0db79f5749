/*
 * Handles a click on a catalog item. It first marks the item as selected and focused for the
 * route. It then opens the item through onItemClick, unless the adult policy flags it while access
 * is locked; in that case the item is stored in the pending state and onItemClick is not called.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.ScreenStateStore

private class ItemClickAction(
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val item: CatalogItemEntity,
    private val categories: List<CategoryEntity>,
    private val adultAccessManager: AdultAccessManager,
    private val onItemClick: (CatalogItemEntity) -> Unit,
    private val pendingAdultItemState: MutableState<CatalogItemEntity?>,
) : () -> Unit {
    override fun invoke() {
        screenState.selectedItem[route] = item.key
        screenState.focusedItem[route] = item.key
        // A missing category id or a null name leaves an empty category name for the adult check.
        val categoryName = categories.firstOrNull { it.id == item.categoryId }?.name.orEmpty()
        if (AdultContentPolicy.isAdult(item, categoryName) && !adultAccessManager.isUnlocked()) {
            // The blocked item waits here for whatever observes the pending state.
            pendingAdultItemState.value = item
        } else {
            onItemClick(item)
        }
    }
}
