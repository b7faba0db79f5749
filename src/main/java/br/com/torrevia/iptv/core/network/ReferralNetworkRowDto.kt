/*
 * One referral member row; Moshi maps the snake_case keys joined_at, joined_at_display and
 * status_label onto camelCase properties, keeping server-formatted display text.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class ReferralNetworkRowDto(
    val id: Int = 0,
    val name: String = "",
    val level: Int = 0,
    @Json(name = "joined_at") val joinedAt: String = "",
    @Json(name = "joined_at_display") val joinedAtDisplay: String = "",
    val converted: Boolean = false,
    @Json(name = "status_label") val statusLabel: String = ""
)
