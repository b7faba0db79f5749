/*
 * Describes one plan read from JSON, keeping both raw values such as price and duration and their
 * ready-made display strings.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class PlanDto(
    @Json(name = "is_lifetime") val isLifetime: Boolean = false,
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val badge: String = "",
    val price: Double = 0.0,
    @Json(name = "price_display") val priceDisplay: String = "",
    @Json(name = "duration_days") val durationDays: Int = 0,
    @Json(name = "duration_display") val durationDisplay: String = "",
    @Json(name = "max_devices") val maxDevices: Int = 1,
    val featured: Boolean = false,
    @Json(name = "sort_order") val sortOrder: Int = 0
)
