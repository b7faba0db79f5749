/*
 * One line item of a payment, naming a username, plan and amount.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class PaymentItemDto(
    val username: String = "",
    @Json(name = "plan_name") val planName: String = "",
    val amount: Double = 0.0,
)
