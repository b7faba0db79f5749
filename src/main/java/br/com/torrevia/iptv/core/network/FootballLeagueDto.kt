/*
 * Describes a league; null or missing JSON fields keep these defaults.
 */
package br.com.torrevia.iptv.core.network

data class FootballLeagueDto(
    val id: Int? = null,
    val name: String = "",
    val logo: String = "",
    val country: String = "",
    val round: String = ""
)
