/*
 * Starts two independent coroutines in the receiver scope. One fills the related-movies list and
 * the other fills the details state, so neither load waits for the other.
 */
package br.com.torrevia.iptv.feature.movies

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.loadMovieDetails(
    catalog: CatalogRepository,
    item: CatalogItemEntity,
    loadedDetails: MovieDetails,
    related: MutableState<List<CatalogItemEntity>>,
    details: MutableState<MovieDetails?>,
) {
    // Both jobs are children of the receiver scope, so cancelling that scope cancels both loaders.
    launch { RelatedMoviesLoader(catalog, item, loadedDetails, related)() }
    launch { MovieExtrasLoader(catalog, item, loadedDetails, details)() }
}
