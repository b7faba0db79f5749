/*
 * Asks the repository to flip the item's favorite flag, passing whether the item counts as adult
 * for its category name, then writes the returned value into the state.
 */
package br.com.torrevia.iptv.feature.movies

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun toggleMovieFavorite(
    catalog: CatalogRepository,
    item: CatalogItemEntity,
    categoryName: String,
    favorite: MutableState<Boolean>,
) {
    favorite.value = catalog.toggleFavorite(item, AdultContentPolicy.isAdult(item, categoryName))
}
