/*
 * Holds one team's lineup; the JSON key start_xi fills startXi, and absent lists become empty.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class FootballLineupDto(
    val team: FootballTeamDto = FootballTeamDto(),
    val formation: String = "",
    @Json(name = "start_xi") val startXi: List<FootballLineupPlayerDto> = emptyList(),
    val substitutes: List<FootballLineupPlayerDto> = emptyList()
)
