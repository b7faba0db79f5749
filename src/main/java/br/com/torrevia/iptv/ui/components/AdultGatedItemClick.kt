/*
 * Click handler for one catalog item: it records the item's key as selected and focused for the
 * route, then opens the item through onItemClick, or, when the adult policy flags it and access is
 * locked, stores it in pendingAdultItemState instead.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.ScreenStateStore

class AdultGatedItemClick(
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val item: CatalogItemEntity,
    private val categories: List<CategoryEntity>,
    private val adultAccessManager: AdultAccessManager,
    private val onItemClick: (CatalogItemEntity) -> Unit,
    private val pendingAdultItemState: MutableState<CatalogItemEntity?>
) : () -> Unit {
    override fun invoke() {
            // Both keys are written before the adult check, so a blocked item is still remembered
            // as the current one.
            screenState.selectedItem[route] = item.key
            screenState.focusedItem[route] = item.key
            val category = categories.firstOrNull { it.id == item.categoryId }
            // An item whose categoryId matches no category in the list is checked with an empty
            // category name.
            if (AdultContentPolicy.isAdult(item, category?.name ?: "") && !adultAccessManager.isUnlocked()) {
                pendingAdultItemState.value = item
            } else {
                onItemClick(item)
            }
        }
}
