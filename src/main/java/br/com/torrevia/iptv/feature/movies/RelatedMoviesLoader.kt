/*
 * Looks up related movies by genre for the loaded details and publishes the resulting list to the
 * Compose state.
 */
package br.com.torrevia.iptv.feature.movies

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.data.catalog.CatalogRepository

class RelatedMoviesLoader(
    private val repository: CatalogRepository,
    private val entity: CatalogItemEntity,
    private val loadedDetails: MovieDetails,
    private val relatedState: MutableState<List<CatalogItemEntity>>,
) {
    suspend operator fun invoke() {
        // Exceptions are not caught here, so they reach the caller, and relatedState keeps its
        // previous list.
        val related = repository.relatedMoviesByGenre(entity, loadedDetails, 5)
        relatedState.value = related
    }
}
