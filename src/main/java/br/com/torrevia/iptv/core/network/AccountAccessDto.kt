/*
 * Account access record whose snake_case JSON keys are mapped by Moshi onto camelCase properties;
 * canPay is the only flag that defaults to true, while the others default to false.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class AccountAccessDto(
    val id: Int = 0,
    val username: String = "",
    @Json(name = "plan_id") val planId: Int = 0,
    @Json(name = "plan_name") val planName: String = "",
    val price: Double = 0.0,
    @Json(name = "expires_at") val expiresAt: String = "",
    @Json(name = "user_active") val userActive: Boolean = false,
    @Json(name = "plan_current") val planCurrent: Boolean = false,
    val online: Boolean = false,
    @Json(name = "can_pay") val canPay: Boolean = true
)
