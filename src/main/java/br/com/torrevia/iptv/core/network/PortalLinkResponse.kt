/*
 * Moshi-decoded portal link reply; Kotlin defaults make absent fields false, empty or zero.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class PortalLinkResponse(
    val ok: Boolean = false,
    val url: String = "",
    @Json(name = "expires_in_seconds") val expiresInSeconds: Int = 0,
    val destination: String = "",
    val message: String = ""
)
