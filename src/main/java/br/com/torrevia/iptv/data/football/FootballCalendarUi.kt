/*
 * Groups one competition's matches for a month, plus a generatedAt string.
 */
package br.com.torrevia.iptv.data.football

data class FootballCalendarUi(
    val competitionId: Int,
    val competitionLabel: String,
    val month: String,
    val matches: List<FootballMatchUi>,
    val generatedAt: String
)
