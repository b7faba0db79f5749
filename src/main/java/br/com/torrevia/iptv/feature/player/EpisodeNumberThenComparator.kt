package br.com.torrevia.iptv.feature.player

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity

/** Mantém ordem da temporada e ordena episódios 1, 2, 3… dentro dela. */
internal fun Comparator<SeriesEpisodeEntity>.thenEpisodeNumber(): Comparator<SeriesEpisodeEntity> =
    Comparator { a, b ->
        val season = this.compare(a, b)
        // Episode number decides only when the receiver comparator returns zero.
        if (season != 0) season else a.episodeNumber.compareTo(b.episodeNumber)
    }
