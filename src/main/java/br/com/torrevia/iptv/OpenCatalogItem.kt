/*
 * Opens a catalog item that is already loaded on the screen for its type. It writes the same
 * screen-state keys as the banner path, so the destination shows that item. There is no lookup by
 * id and no pending state. Locked adult content just returns, so the tap does nothing. A type
 * other than "series", "live" or "movie" also does nothing, because the when has no else branch.
 */
package br.com.torrevia.iptv

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultContentPolicy

internal suspend fun showCatalogItem(
    item: CatalogItemEntity,
    container: AppContainer,
    route: AppRoute,
    navigate: (AppRoute) -> Unit,
    detailOriginRoute: MutableState<String?>,
) {
    when (item.type) {
        "series" -> {
            val categoryName = container.catalogRepository.categoryName("series", item.categoryId)
            // The category name is fetched first because the adult check needs it along with the
            // item.
            if (AdultContentPolicy.isAdult(item, categoryName) && !container.adultAccessManager.isUnlocked()) return
            container.screenState.selectedCategory[AppRoute.SERIES] = item.categoryId
            container.screenState.selectedItem[AppRoute.SERIES] = item.key
            container.screenState.selectedCatalogItem[AppRoute.SERIES] = item
            detailOriginRoute.value = route.name
            navigate(AppRoute.SERIES)
        }
        "live" -> {
            val categoryName = container.catalogRepository.categoryName("live", item.categoryId)
            if (AdultContentPolicy.isAdult(item, categoryName) && !container.adultAccessManager.isUnlocked()) return
            container.screenState.selectedCategory[AppRoute.LIVE] = item.categoryId
            container.screenState.selectedItem[AppRoute.LIVE] = item.key
            // Only the live branch sets focusedItem and leaves detailOriginRoute alone, as in the
            // banner path.
            container.screenState.focusedItem[AppRoute.LIVE] = item.key
            navigate(AppRoute.LIVE)
        }
        "movie" -> {
            val categoryName = container.catalogRepository.categoryName("movie", item.categoryId)
            if (AdultContentPolicy.isAdult(item, categoryName) && !container.adultAccessManager.isUnlocked()) return
            container.screenState.selectedCategory[AppRoute.MOVIES] = item.categoryId
            container.screenState.selectedItem[AppRoute.MOVIES] = item.key
            container.screenState.selectedCatalogItem[AppRoute.MOVIES] = item
            detailOriginRoute.value = route.name
            navigate(AppRoute.MOVIES)
        }
    }
}
