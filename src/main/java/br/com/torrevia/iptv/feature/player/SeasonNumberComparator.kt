package br.com.torrevia.iptv.feature.player

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity

/** Ordena por temporada 1, 2, 3… */
internal val SeasonNumberComparator = Comparator<SeriesEpisodeEntity> { a, b -> a.seasonNumber.compareTo(b.seasonNumber) }
