/*
 * Loads a series' episodes and wraps the outcome in a Result, so, unlike the details lookup, a
 * thrown error is kept for the caller instead of discarded.
 */
package br.com.torrevia.iptv.feature.series

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.data.catalog.CatalogRepository

suspend fun fetchEpisodes(
    repository: CatalogRepository,
    provisioning: IptvProvisioning,
    series: CatalogItemEntity,
): Result<List<SeriesEpisodeEntity>> =
    runCatching { repository.seriesEpisodes(provisioning, series) }
