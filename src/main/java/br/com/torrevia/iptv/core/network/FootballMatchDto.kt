/*
 * Holds one football match as decoded from JSON through Moshi's @Json key names, with snake_case
 * keys mapped onto camelCase properties. Every property has a default, so a key absent from the
 * payload leaves an empty string, zero, false, null, an empty list or a default-built nested
 * object.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * A missing status becomes "scheduled". Aggregate, penalties and score never default to null, so
 * absence is not marked by null. Leg, elapsed, qualifiedTeamId and the single channel can be null.
 */
data class FootballMatchDto(
    @Json(name = "source_updated_at") val sourceUpdatedAt: String = "",
    @Json(name = "source_status") val sourceStatus: String = "",
    @Json(name = "source_stage_id") val sourceStageId: Int = 0,
    @Json(name = "source_stage") val sourceStage: String = "",
    val stage: String = "",
    val leg: Int? = null,
    val aggregate: FootballScoreDto = FootballScoreDto(),
    val penalties: FootballScoreDto = FootballScoreDto(),
    @Json(name = "qualified_team_id") val qualifiedTeamId: String? = null,
    val id: String = "",
    val date: String = "",
    val datetime: String = "",
    val time: String = "",
    val timezone: String = "",
    val league: FootballLeagueDto = FootballLeagueDto(),
    val home: FootballTeamDto = FootballTeamDto(),
    val away: FootballTeamDto = FootballTeamDto(),
    val status: String = "scheduled",
    @Json(name = "status_label") val statusLabel: String = "",
    @Json(name = "status_code") val statusCode: String = "",
    val elapsed: Int? = null,
    val score: FootballScoreDto = FootballScoreDto(),
    val broadcasts: List<FootballBroadcastDto> = emptyList(),
    val channels: List<FootballChannelDto> = emptyList(),
    val channel: FootballChannelDto? = null,
    @Json(name = "startAt") val startAt: String = "",
    @Json(name = "startAtUtc") val startAtUtc: String = "",
    @Json(name = "channelAvailableAt") val channelAvailableAt: String = "",
    @Json(name = "isLive") val isLive: Boolean = false,
    @Json(name = "isFinished") val isFinished: Boolean = false,
)
