/*
 * Turns each emitted list of watch-progress rows into a capped continue-watching list. Episode
 * rows missing a series id get their series data from one batched episode query. Rows are then
 * deduplicated in list order and emitted once safeLimit is reached or the list ends.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ContinueWatchingFlowCollector(
    private val downstream: FlowCollector<List<WatchProgressEntity>>,
    private val repository: CatalogRepository,
    private val safeLimit: Int
) : FlowCollector<List<WatchProgressEntity>> {
    override suspend fun emit(value: List<WatchProgressEntity>) {
        val legacyEpisodeKeys = value
            .filter(LegacyEpisodeFilter)
            .map(LegacyEpisodeContentKey)
            .filter(LegacyKeyNotBlank)
            .distinct()
        // The database is skipped when no row needs repair, and distinct keys mean each key is
        // queried once.
        val episodesByKey: Map<String, SeriesEpisodeEntity> = if (legacyEpisodeKeys.isEmpty()) emptyMap() else {
            repository.db.seriesEpisodeDao()
                .findByKeys(legacyEpisodeKeys)
                .associateBy { it.key }
        }
        val seenSeries = HashSet<String>()
        val seenMovies = HashSet<String>()
        val filtered = ArrayList<WatchProgressEntity>(safeLimit)
        for (rawItem in value) {
            var item = rawItem
            // Episodes stored without a series id take their series data from the stored episode.
            val meta = episodesByKey[item.contentKey].takeIf { item.contentType == "episode" && item.seriesId.isBlank() }
            if (meta != null) {
                item = item.copy(
                    seriesId = meta.seriesId,
                    seriesTitle = item.seriesTitle.ifBlank { meta.seriesTitle },
                    seasonNumber = item.seasonNumber.takeIf { it != "0" && it.isNotBlank() } ?: meta.seasonNumber.toString(),
                    episodeNumber = item.episodeNumber.takeIf { it != "0" && it.isNotBlank() } ?: meta.episodeNumber.toString()
                )
            }
            // Only the first row per series id or movie content key is kept, so earlier rows win.
            // Episodes whose series id is still blank are never deduplicated, and any other
            // content type is dropped.
            val shouldSkip = when (item.contentType) {
                "episode" -> item.seriesId.isNotBlank() && !seenSeries.add(item.seriesId)
                "movie" -> !seenMovies.add(item.contentKey)
                else -> true
            }
            if (shouldSkip) continue
            filtered += item
            if (filtered.size >= safeLimit) break
        }
        downstream.emit(filtered)
    }
}
