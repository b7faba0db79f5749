/*
 * Wraps a referral summary with an ok flag and a message.
 */
package br.com.torrevia.iptv.core.network

data class ReferralSummaryResponse(
    val ok: Boolean = false,
    val referrals: ReferralSummaryDto = ReferralSummaryDto(),
    val message: String = ""
)
