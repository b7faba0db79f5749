/*
 * Loads a movie's watch progress, favorite flag and details in one call. All three requests are
 * started concurrently in the caller's scope, and the call waits for all of them before returning
 * them as a Triple.
 */
package br.com.torrevia.iptv.feature.movies

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class MovieDetailsLoader(
    private val repository: CatalogRepository,
    private val entity: CatalogItemEntity,
    private val provisioning: IptvProvisioning,
) {
    suspend operator fun invoke(scope: CoroutineScope): Triple<WatchProgressEntity?, Boolean, MovieDetails> {
        // If either lookup throws, it falls back to no progress or not-favorite instead of failing
        // the whole load.
        val progress = scope.async { runCatching { repository.progress(entity.key) }.getOrNull() }
        val favorite = scope.async { runCatching { repository.isFavorite(entity.key) }.getOrDefault(false) }
        // Failures here are not caught, so they surface from await below.
        val details = scope.async { repository.movieDetails(provisioning, entity) }
        return Triple(progress.await(), favorite.await(), details.await())
    }
}
