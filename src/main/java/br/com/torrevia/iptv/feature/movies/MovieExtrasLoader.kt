/*
 * Fetches optional extras for a movie whose details are already loaded. On success, it replaces
 * the shown details through the Compose state; on failure, the current details stay in place.
 */
package br.com.torrevia.iptv.feature.movies

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import java.util.concurrent.CancellationException

class MovieExtrasLoader(
    private val repository: CatalogRepository,
    private val entity: CatalogItemEntity,
    private val loadedDetails: MovieDetails,
    private val detailsState: MutableState<MovieDetails?>,
) {
    suspend operator fun invoke() {
        try {
            val extras = repository.movieExtras(entity, loadedDetails)
            detailsState.value = extras
        } catch (exception: CancellationException) {
            throw exception
        } catch (ignored: Exception) {
            // Extras are optional; the already loaded details stay shown.
        }
    }
}
