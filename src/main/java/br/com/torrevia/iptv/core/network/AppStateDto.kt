/*
 * Holds the app state payload read through Moshi, where @Json maps snake_case keys to camelCase
 * properties and nested catalog provider, IPTV, banner, home featured and appearance objects hang
 * off the root.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Every property has a default, so AppStateDto() builds with no arguments; for example,
 * offlineGraceSeconds defaults to 86400, which is 24 hours, and trialDurationHours defaults to 72.
 */
data class AppStateDto(
    @Json(name = "trial_duration_hours") val trialDurationHours: Int = 72,
    @Json(name = "is_trial") val isTrial: Boolean = false,
    @Json(name = "trial_expires_at") val trialExpiresAt: String = "",
    @Json(name = "client_id") val clientId: Int = 0,

    val active: Boolean = false,
    val reason: String = "",
    val message: String = "",
    @Json(name = "customer_name") val customerName: String = "",
    @Json(name = "expires_at") val expiresAt: String = "",
    @Json(name = "provisioning_version") val provisioningVersion: Long = 0,
    @Json(name = "offline_grace_seconds") val offlineGraceSeconds: Long = 86400,
    @Json(name = "catalog_provider") val catalogProvider: CatalogProviderDto = CatalogProviderDto(),
    val iptv: IptvDto = IptvDto(),
    val banners: List<BannerDto> = emptyList(),
    @Json(name = "home_featured") val homeFeatured: HomeFeaturedDto = HomeFeaturedDto(),
    val appearance: AppearanceDto = AppearanceDto()
)
