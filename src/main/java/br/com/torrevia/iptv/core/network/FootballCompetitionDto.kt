/*
 * Describes one football competition; priority defaults to 999 when not given.
 */
package br.com.torrevia.iptv.core.network

data class FootballCompetitionDto(
    val id: Int = 0,
    val label: String = "",
    val logo: String = "",
    val country: String = "",
    val priority: Int = 999
)
