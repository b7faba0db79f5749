/*
 * One payment with its line items and Pix data; the Moshi @Json names map the snake_case JSON keys
 * onto camelCase properties.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Zero and empty-string defaults fill every field, so a paymentId of 0 or an empty status may
 * simply mean the value was never set.
 */
data class PaymentDto(
    val items: List<PaymentItemDto> = emptyList(),
    @Json(name = "fulfillment_status") val fulfillmentStatus: String = "",
    @Json(name = "payment_id") val paymentId: Int = 0,
    val provider: String = "",
    @Json(name = "provider_payment_id") val providerPaymentId: String = "",
    val status: String = "",
    @Json(name = "status_detail") val statusDetail: String = "",
    val amount: Double = 0.0,
    @Json(name = "qr_code_base64") val qrCodeBase64: String = "",
    @Json(name = "pix_payload") val pixPayload: String = "",
    @Json(name = "created_at") val createdAt: String = "",
    @Json(name = "paid_at") val paidAt: String = "",
)
