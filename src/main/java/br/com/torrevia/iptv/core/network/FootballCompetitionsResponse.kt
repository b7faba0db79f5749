/*
 * Wraps a list of competitions with an ok flag and a message.
 */
package br.com.torrevia.iptv.core.network

data class FootballCompetitionsResponse(
    val ok: Boolean = false,
    val competitions: List<FootballCompetitionDto> = emptyList(),
    val message: String = ""
)
