/*
 * Combines competitions and day groups with a stale flag; every field has a default, covering keys
 * missing from the JSON body.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class FootballHomeResponse(
    val ok: Boolean = false,
    val competitions: List<FootballCompetitionDto> = emptyList(),
    val stale: Boolean = false,
    val days: List<FootballDayDto> = emptyList(),
    @Json(name = "generated_at") val generatedAt: String = "",
    val message: String = "",
)
