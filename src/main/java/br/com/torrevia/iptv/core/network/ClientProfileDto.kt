/*
 * Client profile read by Moshi; email, phone and document come from the billing_email,
 * billing_phone and billing_cpf keys, not from keys with their own names.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class ClientProfileDto(
    @Json(name = "customer_name") val customerName: String = "",
    val username: String = "",
    @Json(name = "billing_email") val email: String = "",
    @Json(name = "billing_phone") val phone: String = "",
    @Json(name = "billing_cpf") val document: String = "",
)
