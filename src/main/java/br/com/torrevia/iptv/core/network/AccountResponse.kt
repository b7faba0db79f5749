/*
 * Models an account reply holding licence state and expiry, the access list, an optional
 * subscription, nested device, billing, courtesy and referral summaries, an ok flag and a message.
 * The @Json names on constructor parameters map snake_case keys such as days_left onto camelCase
 * properties.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Every property has a default, so a no-argument instance is a complete empty state in which
 * daysLeft and subscription stay null and billingScope starts as accesses.
 */
data class AccountResponse(
    @param:Json(name = "is_lifetime") val isLifetime: Boolean = false,
    val ok: Boolean = false,
    @param:Json(name = "billing_scope") val billingScope: String = "accesses",
    @param:Json(name = "customer_name") val customerName: String = "",
    val username: String = "",
    @param:Json(name = "license_active") val licenseActive: Boolean = false,
    @param:Json(name = "license_status") val licenseStatus: String = "",
    @param:Json(name = "expires_at") val expiresAt: String = "",
    @param:Json(name = "expires_at_display") val expiresAtDisplay: String = "",
    @param:Json(name = "days_left") val daysLeft: Int? = null,
    val accesses: List<AccountAccessDto> = emptyList(),
    val subscription: AccountSubscriptionDto? = null,
    val devices: AccountDevicesDto = AccountDevicesDto(),
    val billing: AccountBillingDto = AccountBillingDto(),
    val courtesy: br.com.torrevia.iptv.core.network.CourtesyStatusDto = br.com.torrevia.iptv.core.network.CourtesyStatusDto(),
    val referrals: br.com.torrevia.iptv.core.network.ReferralSummaryDto = br.com.torrevia.iptv.core.network.ReferralSummaryDto(),
    val message: String = "",
)
