/*
 * A purchasable plan that carries both raw price and duration numbers and the matching ready-made
 * display strings.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * isLifetime is a separate flag from durationDays, which defaults to 0.
 */
data class PaymentPlanDto(
    @Json(name = "is_lifetime") val isLifetime: Boolean = false,
    val id: Int = 0,
    val name: String = "",
    val price: Double = 0.0,
    @Json(name = "price_display") val priceDisplay: String = "",
    @Json(name = "duration_days") val durationDays: Int = 0,
    @Json(name = "duration_display") val durationDisplay: String = "",
)
