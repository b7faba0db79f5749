/*
 * Carries one device payment slot; @Json maps the snake_case keys is_lifetime and expires_at onto
 * properties.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class DevicePaymentSlotDto(
    @Json(name = "is_lifetime") val isLifetime: Boolean = false,
    val id: Int = 0,
    val name: String = "",
    @Json(name = "expires_at") val expiresAt: String = "",
    val current: Boolean = false
)
