/*
 * Wraps a dated match feed with timezone and version; timezone is the only field whose default is
 * not empty: America/Sao_Paulo.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class FootballFeedResponse(
    val ok: Boolean = false,
    val date: String = "",
    val timezone: String = "America/Sao_Paulo",
    @Json(name = "generated_at") val generatedAt: String = "",
    val version: String = "",
    val matches: List<FootballMatchDto> = emptyList(),
    val message: String = "",
)
