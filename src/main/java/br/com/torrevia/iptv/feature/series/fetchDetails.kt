/*
 * Loads a series' details from the catalog repository; any exception the lookup throws is
 * swallowed, and the caller gets null in its place.
 */
package br.com.torrevia.iptv.feature.series

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.data.catalog.CatalogRepository

suspend fun fetchDetails(
    repository: CatalogRepository,
    provisioning: IptvProvisioning,
    series: CatalogItemEntity,
): MovieDetails? =
    runCatching { repository.seriesDetails(provisioning, series) }.getOrNull()
