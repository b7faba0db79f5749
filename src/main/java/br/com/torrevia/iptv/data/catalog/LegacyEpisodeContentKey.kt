package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.WatchProgressEntity

/**
 * Maps a watch-progress row to its content key, the key for episode lookup.
 */
internal object LegacyEpisodeContentKey : (WatchProgressEntity) -> String {
    override fun invoke(it: WatchProgressEntity) =
        it.contentKey
}
