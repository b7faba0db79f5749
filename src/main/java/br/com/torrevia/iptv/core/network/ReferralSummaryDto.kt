/*
 * Carries a referral summary: code and link, direct and network counts, per-level counts,
 * commission levels, a nested wallet, and withdrawal and payout values, each paired with a display
 * string.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Every property has a default, so ReferralSummaryDto() is a disabled, empty summary.
 */
data class ReferralSummaryDto(
    val enabled: Boolean = false,
    val code: String = "",
    val link: String = "",
    val direct: Int = 0,
    @Json(name = "network_total") val networkTotal: Int = 0,
    @Json(name = "direct_converted") val directConverted: Int = 0,
    val levels: Map<String, Int> = emptyMap(),
    @Json(name = "commission_levels") val commissionLevels: List<ReferralCommissionLevelDto> = emptyList(),
    val wallet: ReferralWalletDto = ReferralWalletDto(),
    @Json(name = "min_withdrawal") val minWithdrawal: Double = 0.0,
    @Json(name = "min_withdrawal_display") val minWithdrawalDisplay: String = "",
    @Json(name = "next_payout_date") val nextPayoutDate: String = "",
    @Json(name = "next_payout_date_display") val nextPayoutDateDisplay: String = ""
)
