/*
 * Carries a competition's standings as groups and knockout rounds, with Moshi @Json names mapping
 * the snake_case JSON keys onto camelCase properties.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Every property has a default, and only format starts non-empty, as "table".
 */
data class FootballStandingsResponse(
    val knockout: List<FootballKnockoutRoundDto> = emptyList(),
    @Json(name = "current_stage") val currentStage: String = "",
    val ok: Boolean = false,
    val available: Boolean = false,
    @Json(name = "competition_id") val competitionId: Int = 0,
    @Json(name = "competition_label") val competitionLabel: String = "",
    val season: Int = 0,
    val logo: String = "",
    val groups: List<FootballStandingGroupDto> = emptyList(),
    val format: String = "table",
    val message: String = "",
)
