/*
 * Sends a tapped banner to the movies, live or series screen. It first looks up the banner's
 * content in the catalog repository and fills the shared screen state so the target screen opens
 * on that item. If the item is adult content and the adult-access manager is locked, the banner is
 * stored in pendingAdultBanner and nothing navigates, so the caller can act on it later. Movie and
 * series selections also store the current route name in detailOriginRoute.
 */
package br.com.torrevia.iptv

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.parental.AdultContentPolicy

internal suspend fun openBannerInfo(
    banner: Banner,
    container: AppContainer,
    route: AppRoute,
    navigate: (AppRoute) -> Unit,
    pendingAdultBanner: MutableState<Banner?>,
    detailOriginRoute: MutableState<String?>,
) {
    // Any value other than "movie", "live" or "series" goes to the movies screen and selects
    // nothing.
    when (bannerCatalogType(banner)) {
        "movie" -> {
            val item = container.catalogRepository.findById("movie", banner.contentId)
            // A movie that is not found leaves the screen state as it was, but the movies screen
            // still opens below.
            if (item != null) {
                val categoryName = container.catalogRepository.categoryName("movie", item.categoryId)
                // Returns before any screen state is written, so a locked adult item never becomes
                // the selection.
                if (AdultContentPolicy.isAdult(item, categoryName) && !container.adultAccessManager.isUnlocked()) {
                    pendingAdultBanner.value = banner
                    return
                }
                container.screenState.selectedCategory[AppRoute.MOVIES] = item.categoryId
                container.screenState.selectedItem[AppRoute.MOVIES] = item.key
                container.screenState.selectedCatalogItem[AppRoute.MOVIES] = item
                // The route name is set only when an item was resolved, so a lookup miss keeps the
                // previous value.
                detailOriginRoute.value = route.name
            }
            navigate(AppRoute.MOVIES)
        }
        "live" -> {
            // A live item that is not found still opens the live screen, with its previous
            // selection kept.
            val item = container.catalogRepository.findById("live", banner.contentId) ?: run {
                navigate(AppRoute.LIVE)
                return
            }
            val categoryName = container.catalogRepository.categoryName("live", item.categoryId)
            if (AdultContentPolicy.isAdult(item, categoryName) && !container.adultAccessManager.isUnlocked()) {
                pendingAdultBanner.value = banner
                return
            }
            container.screenState.selectedCategory[AppRoute.LIVE] = item.categoryId
            container.screenState.selectedItem[AppRoute.LIVE] = item.key
            // Live also sets focusedItem. It does not set selectedCatalogItem or
            // detailOriginRoute, unlike movies and series.
            container.screenState.focusedItem[AppRoute.LIVE] = item.key
            navigate(AppRoute.LIVE)
        }
        "series" -> {
            val item = container.catalogRepository.findById("series", banner.contentId) ?: run {
                navigate(AppRoute.SERIES)
                return
            }
            val categoryName = container.catalogRepository.categoryName("series", item.categoryId)
            if (AdultContentPolicy.isAdult(item, categoryName) && !container.adultAccessManager.isUnlocked()) {
                pendingAdultBanner.value = banner
                return
            }
            container.screenState.selectedCategory[AppRoute.SERIES] = item.categoryId
            container.screenState.selectedItem[AppRoute.SERIES] = item.key
            container.screenState.selectedCatalogItem[AppRoute.SERIES] = item
            detailOriginRoute.value = route.name
            navigate(AppRoute.SERIES)
        }
        else -> navigate(AppRoute.MOVIES)
    }
}
