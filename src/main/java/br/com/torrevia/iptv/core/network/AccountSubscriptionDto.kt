/*
 * Holds one subscription plan's details, mapped by Moshi from snake_case JSON keys. Price comes
 * both as a number and as display text. Every property has a default, so a missing value leaves an
 * empty string or zero, and the device limit starts at one.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class AccountSubscriptionDto(
    @Json(name = "plan_id") val planId: Int = 0,
    @Json(name = "plan_name") val planName: String = "",
    val description: String = "",
    val badge: String = "",
    val price: Double = 0.0,
    @Json(name = "price_display") val priceDisplay: String = "",
    @Json(name = "duration_days") val durationDays: Int = 0,
    @Json(name = "duration_display") val durationDisplay: String = "",
    @Json(name = "max_devices") val maxDevices: Int = 1,
    val status: String = "",
    @Json(name = "started_at") val startedAt: String = "",
    @Json(name = "expires_at") val expiresAt: String = "",
)
