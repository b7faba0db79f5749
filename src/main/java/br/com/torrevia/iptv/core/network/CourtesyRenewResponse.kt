/*
 * Courtesy renewal reply; ok defaults to false, and expiresAt is read from the expires_at key.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class CourtesyRenewResponse(
    val ok: Boolean = false,
    val message: String = "",
    @Json(name = "expires_at") val expiresAt: String = "",
)
