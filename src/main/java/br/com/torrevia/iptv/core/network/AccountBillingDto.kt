/*
 * Billing provider status, disabled, not ready and empty unless given.
 */
package br.com.torrevia.iptv.core.network

data class AccountBillingDto(
    val provider: String = "",
    val enabled: Boolean = false,
    val ready: Boolean = false,
    val message: String = ""
)
