/*
 * Keeps the last shown route and, for each AppRoute, its selection, focus, scroll, grid position
 * and detail state in concurrent maps. Any thread can read or write them without extra locking.
 * Each map holds at most one value per route, and a missing key means nothing was stored.
 */
package br.com.torrevia.iptv.core.performance

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import java.util.concurrent.ConcurrentHashMap

class ScreenStateStore {
    /**
     * Volatile makes a new route visible to other threads at once; it starts at HOME.
     */
    @Volatile var lastRoute: AppRoute = AppRoute.HOME
    val selectedCategory = ConcurrentHashMap<AppRoute, String>()
    val focusedCategory = ConcurrentHashMap<AppRoute, String>()
    val selectedItem = ConcurrentHashMap<AppRoute, String>()
    val selectedCatalogItem = ConcurrentHashMap<AppRoute, CatalogItemEntity>()
    val focusedItem = ConcurrentHashMap<AppRoute, String>()
    val scrollIndex = ConcurrentHashMap<AppRoute, Int>()
    val scrollOffset = ConcurrentHashMap<AppRoute, Int>()
    val rowIndex = ConcurrentHashMap<AppRoute, Int>()
    val columnIndex = ConcurrentHashMap<AppRoute, Int>()
    val detailItemKey = ConcurrentHashMap<AppRoute, String>()
    val selectedSeason = ConcurrentHashMap<AppRoute, Int>()
    val selectedEpisodeIndex = ConcurrentHashMap<AppRoute, Int>()
}
