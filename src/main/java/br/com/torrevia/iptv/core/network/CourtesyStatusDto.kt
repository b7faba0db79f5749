package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Status de eligibilidade/disponibilidade do plano cortesia.
 */
data class CourtesyStatusDto(
    val eligible: Boolean = false,
    val available: Boolean = false,
    @Json(name = "slot_id") val slotId: Int = 0,
    val days: Int = 3,
    @Json(name = "cooldown_days") val cooldownDays: Int = 30,
    @Json(name = "next_available_at") val nextAvailableAt: String = "",
    val message: String = ""
)
