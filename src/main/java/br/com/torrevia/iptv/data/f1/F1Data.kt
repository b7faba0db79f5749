package br.com.torrevia.iptv.data.f1

/**
 * The season overview: calendar with results, and both standings.
 */
data class F1Data(
    val season: Int = 0,
    val races: List<F1Race> = emptyList(),
    val drivers: List<F1Driver> = emptyList(),
    val teams: List<F1Team> = emptyList(),
)
