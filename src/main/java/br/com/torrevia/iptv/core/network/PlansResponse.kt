/*
 * Carries the plan list reply: billing flags and message, provider, current plan id and the
 * PlanDto entries, each defaulting to false, zero or empty.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class PlansResponse(
    val ok: Boolean = false,
    @Json(name = "payments_enabled") val paymentsEnabled: Boolean = false,
    @Json(name = "billing_ready") val billingReady: Boolean = false,
    @Json(name = "billing_message") val billingMessage: String = "",
    val provider: String = "",
    @Json(name = "current_plan_id") val currentPlanId: Int = 0,
    val plans: List<PlanDto> = emptyList(),
    val message: String = ""
)
