/*
 * Holds referral wallet amounts in five states, four of them paired with a display string.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class ReferralWalletDto(
    val pending: Double = 0.0,
    val available: Double = 0.0,
    val reserved: Double = 0.0,
    val paid: Double = 0.0,
    val earned: Double = 0.0,
    @Json(name = "pending_display") val pendingDisplay: String = "R$ 0,00",
    @Json(name = "available_display") val availableDisplay: String = "R$ 0,00",
    @Json(name = "reserved_display") val reservedDisplay: String = "R$ 0,00",
    @Json(name = "paid_display") val paidDisplay: String = "R$ 0,00"
)
