/*
 * Publishes into a produced state the episode list of the series currently in seriesItem, or an
 * empty list when there is no series.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun loadSeriesEpisodes(
    scope: ProduceStateScope<List<SeriesEpisodeEntity>>,
    seriesItem: State<CatalogItemEntity?>,
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
) {
    val entity = seriesItem.value
    if (entity == null) {
        scope.value = emptyList()
    } else {
        // A thrown error and a null result from seriesEpisodes both publish an empty list, so the
        // previous value is always replaced.
        scope.value = runCatching { catalog.seriesEpisodes(provisioning, entity) }.getOrNull() ?: emptyList()
    }
}
