package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.WatchProgressEntity

/**
 * Matches episode rows with a blank series id, the rows needing series data from stored episodes.
 */
internal object LegacyEpisodeFilter : (WatchProgressEntity) -> Boolean {
    override fun invoke(it: WatchProgressEntity) =
        it.contentType == "episode" && it.seriesId.isBlank()
}
