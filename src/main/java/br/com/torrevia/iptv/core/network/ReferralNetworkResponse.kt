/*
 * Referral network reply; a missing rows key yields an empty list.
 */
package br.com.torrevia.iptv.core.network

data class ReferralNetworkResponse(
    val ok: Boolean = false,
    val enabled: Boolean = false,
    val rows: List<ReferralNetworkRowDto> = emptyList(),
    val message: String = ""
)
