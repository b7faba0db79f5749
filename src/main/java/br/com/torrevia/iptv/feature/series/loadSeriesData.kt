/*
 * Runs the details, episodes and favorite lookups concurrently as children of the receiver scope,
 * waits for all three and returns their results together in one Triple.
 */
package br.com.torrevia.iptv.feature.series

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.loadSeriesData(
    repository: CatalogRepository,
    provisioning: IptvProvisioning,
    series: CatalogItemEntity,
): Triple<MovieDetails?, Result<List<SeriesEpisodeEntity>>, Boolean> {
    // All three async calls start before any await, so the lookups overlap; awaiting each one
    // before starting the next would make them run one after another.
    val details = async { fetchDetails(repository, provisioning, series) }
    val episodesResult = async { fetchEpisodes(repository, provisioning, series) }
    val favorite = async { fetchFavorite(repository, series) }
    return Triple(details.await(), episodesResult.await(), favorite.await())
}
