/*
 * Describes a month's football matches for one competition; three fields take snake_case JSON
 * names through Moshi's @Json annotation.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class FootballCalendarResponse(
    val ok: Boolean = false,
    @Json(name = "competition_id") val competitionId: Int = 0,
    @Json(name = "competition_label") val competitionLabel: String = "",
    val month: String = "",
    val matches: List<FootballMatchDto> = emptyList(),
    @Json(name = "generated_at") val generatedAt: String = "",
    val message: String = ""
)
