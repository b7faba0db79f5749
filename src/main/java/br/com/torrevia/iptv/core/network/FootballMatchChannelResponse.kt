/*
 * Holds the JSON reply of a match channel lookup, read with Moshi; @Json maps its snake_case keys
 * onto these fields.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Every field has a default, so the class can be built with no arguments.
 */
data class FootballMatchChannelResponse(
    val ok: Boolean = false,
    @Json(name = "match_id") val matchId: String = "",
    val available: Boolean = false,
    @Json(name = "channel_configured") val channelConfigured: Boolean = false,
    val status: String = "",
    @Json(name = "status_label") val statusLabel: String = "",
    val channels: List<FootballChannelDto> = emptyList(),
    val channel: FootballChannelDto? = null,
    val message: String = "",
)
