package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Agenda semanal. Campos opcionais evitam quebra se o JSON variar.
 */
data class FootballWeekResponse(
    val ok: Boolean = false,
    @Json(name = "competition_id") val competitionId: Int = 0,
    @Json(name = "competition_label") val competitionLabel: String = "",
    val from: String = "",
    val to: String = "",
    @Json(name = "week_label") val weekLabel: String = "",
    val fallback: Boolean = false,
    @Json(name = "generated_at") val generatedAt: String = "",
    val matches: List<FootballMatchDto> = emptyList(),
    val message: String = "",
)
