/*
 * Carries one day's matches decoded by Moshi; when keys are absent, the defaults leave false,
 * empty text or an empty list.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class FootballDayResponse(
    val ok: Boolean = false,
    val date: String = "",
    val matches: List<FootballMatchDto> = emptyList(),
    @Json(name = "generated_at") val generatedAt: String = "",
    val message: String = "",
)
