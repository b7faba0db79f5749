/*
 * Reply to a payment-creation request; every field has a default, so a bare constructor call
 * yields ok false and no plan or payment.
 */
package br.com.torrevia.iptv.core.network

data class PaymentCreateResponse(
    val ok: Boolean = false,
    val reused: Boolean = false,
    val provider: String = "",
    val plan: PaymentPlanDto? = null,
    val payment: PaymentDto? = null,
    val message: String = "",
)
