/*
 * Holds the JSON reply for one football match: the match itself plus its event, lineup and
 * per-team statistics lists.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class FootballMatchDetailResponse(
    val ok: Boolean = false,
    @Json(name = "competition_id") val competitionId: Int = 0,
    val match: FootballMatchDto? = null,
    val events: List<FootballEventDto> = emptyList(),
    val lineups: List<FootballLineupDto> = emptyList(),
    val statistics: List<FootballTeamStatisticsDto> = emptyList(),
    val message: String = "",
)
