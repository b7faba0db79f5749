/*
 * Orders series episodes by season number alone, so episodes within one season compare as equal.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity

class SeriesEpisodeSeasonComparator : Comparator<SeriesEpisodeEntity> {
        override fun compare(a: SeriesEpisodeEntity, b: SeriesEpisodeEntity): Int =
            compareValues(a.seasonNumber, b.seasonNumber)
    }
