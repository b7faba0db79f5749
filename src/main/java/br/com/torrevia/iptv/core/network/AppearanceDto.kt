/*
 * Holds launcher branding read from JSON by Moshi: a logo URL, a tagline, tile and background
 * image URLs for each section, and a home promo banner URL, each mapped from a launcher_ key.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class AppearanceDto(
    @Json(name = "launcher_logo") val logoUrl: String = "",
    @Json(name = "launcher_tagline") val tagline: String = "Seu entretenimento em um só lugar",
    @Json(name = "launcher_tile_tv") val tileTvUrl: String = "",
    @Json(name = "launcher_tile_movies") val tileMoviesUrl: String = "",
    @Json(name = "launcher_tile_series") val tileSeriesUrl: String = "",
    @Json(name = "launcher_bg_home") val bgHomeUrl: String = "",
    @Json(name = "launcher_bg_tv") val bgTvUrl: String = "",
    @Json(name = "launcher_bg_football") val bgFootballUrl: String = "",
    @Json(name = "launcher_bg_movies") val bgMoviesUrl: String = "",
    @Json(name = "launcher_bg_series") val bgSeriesUrl: String = "",
    @Json(name = "launcher_bg_explore") val bgSearchUrl: String = "",
    @Json(name = "launcher_home_promo") val homePromoBannerUrl: String = "",
)
