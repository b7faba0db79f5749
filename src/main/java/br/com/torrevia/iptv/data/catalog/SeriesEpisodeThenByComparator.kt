/*
 * Wraps another episode comparator and breaks its ties by episode number, so chaining it after the
 * season comparator gives season-then-episode order.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity

class SeriesEpisodeThenByComparator(private val previous: Comparator<SeriesEpisodeEntity>) : Comparator<SeriesEpisodeEntity> {
        override fun compare(a: SeriesEpisodeEntity, b: SeriesEpisodeEntity): Int {
            val first = previous.compare(a, b)
            if (first != 0) return first
            return compareValues(a.episodeNumber, b.episodeNumber)
        }
    }
