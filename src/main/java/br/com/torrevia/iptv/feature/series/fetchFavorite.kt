/*
 * Reports whether the series is a favorite, looked up by its key; if the lookup throws, the answer
 * is false.
 */
package br.com.torrevia.iptv.feature.series

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository

suspend fun fetchFavorite(
    repository: CatalogRepository,
    series: CatalogItemEntity,
): Boolean =
    runCatching { repository.isFavorite(series.key) }.getOrDefault(false)
