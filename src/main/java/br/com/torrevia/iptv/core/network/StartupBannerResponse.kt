/*
 * Wraps an ok flag with a banner that stays null unless one is set.
 */
package br.com.torrevia.iptv.core.network

data class StartupBannerResponse(
    val ok: Boolean = false,
    val banner: StartupBannerDto? = null
)
