/*
 * Holds one team's line in a standings table: its rank, games played, win, draw and loss counts,
 * goals, points, form and description.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class FootballStandingRowDto(
    val rank: Int = 0,
    val team: FootballTeamDto = FootballTeamDto(),
    val played: Int = 0,
    val win: Int = 0,
    val draw: Int = 0,
    val lose: Int = 0,
    @Json(name = "goals_for") val goalsFor: Int = 0,
    @Json(name = "goals_against") val goalsAgainst: Int = 0,
    @Json(name = "goals_diff") val goalsDiff: Int = 0,
    val points: Int = 0,
    val form: String = "",
    val description: String = ""
)
