/*
 * Holds a payment status reply read from JSON, with snake_case keys mapped through @Json; each
 * field has a default that applies when a value is not supplied.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class PaymentStatusResponse(
    val ok: Boolean = false,
    val payment: PaymentDto? = null,
    @Json(name = "status_label") val statusLabel: String = "",
    @Json(name = "license_active") val licenseActive: Boolean = false,
    @Json(name = "license_expires_at") val licenseExpiresAt: String = "",
    @Json(name = "license_expires_at_display") val licenseExpiresAtDisplay: String = "",
    val message: String = ""
)
