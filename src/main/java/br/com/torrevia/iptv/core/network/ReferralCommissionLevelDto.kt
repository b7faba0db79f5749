/*
 * One commission level's totals; amountDisplay holds preformatted text, defaulting to a
 * zero-amount string.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class ReferralCommissionLevelDto(
    val level: Int = 0,
    val amount: Double = 0.0,
    @Json(name = "amount_display") val amountDisplay: String = "R$ 0,00",
    val people: Int = 0
)
