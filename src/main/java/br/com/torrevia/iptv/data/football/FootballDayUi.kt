/*
 * Groups a list of matches under a single date string.
 */
package br.com.torrevia.iptv.data.football

data class FootballDayUi(
    val date: String,
    val matches: List<FootballMatchUi>
)
