/*
 * Loads kids or anime items of one type from the database, drops adult items and deduplicates kids
 * movies, caching each list in specialMoviesRam under a key tied to the catalog revision.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultContentPolicy

suspend fun CatalogRepository.specialItems(route: AppRoute, type: String): List<CatalogItemEntity> {
    // Flag passed to the DAO: 1 selects kids items, 2 selects anime items.
    val flag = when (route) {
        AppRoute.KIDS -> 1
        AppRoute.ANIME -> 2
        else -> return emptyList()
    }
    val revision = _catalogRevision.value
    // For example, revision 7, type movie and route KIDS give the key 7:movie:KIDS, so lists
    // cached under an older revision are never read.
    val key = "$revision:$type:${route.name}"
    specialMoviesRam[key]?.let { return it }
    val items = db.catalogDao().specialItems(type, flag)
    val categories = db.categoryDao().all(type).associate { it.id to it.name }
    val filtered = items.filter { item ->
        !AdultContentPolicy.isAdult(item, categories[item.categoryId].orEmpty())
    }
    val result = if (route == AppRoute.KIDS && type == "movie") {
        KidsMovieDeduplication.unique(filtered)
    } else {
        filtered
    }
    // Cache only if the catalog did not change while loading.
    if (revision == _catalogRevision.value) {
        specialMoviesRam[key] = result
    }
    return result
}
