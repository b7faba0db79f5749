/*
 * Flips a series' favorite flag in the repository and writes the resulting state into Compose
 * state so the UI reflects it.
 */
package br.com.torrevia.iptv.feature.series

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.data.catalog.CatalogRepository

suspend fun toggleFavorite(
    repository: CatalogRepository,
    series: CatalogItemEntity,
    categoryName: String,
    favoriteDelegate: MutableState<Boolean>,
) {
    val isAdult = AdultContentPolicy.isAdult(series, categoryName)
    val newState = repository.toggleFavorite(series, isAdult)
    // Stores the state the repository returns rather than negating the old value.
    favoriteDelegate.value = newState
}
