/*
 * Holds the tagline and image URLs for branding: a logo, three home tiles, one background per
 * section and a home promo banner, every URL defaulting to an empty string.
 */
package br.com.torrevia.iptv.core.model

data class AppAppearance(
    val logoUrl: String = "",
    val tagline: String = "Seu entretenimento em um só lugar",

    // Tiles
    val tileTvUrl: String = "",
    val tileMoviesUrl: String = "",
    val tileSeriesUrl: String = "",

    // Backgrounds por seção
    val bgHomeUrl: String = "",
    val bgTvUrl: String = "",
    val bgFootballUrl: String = "",
    val bgMoviesUrl: String = "",
    val bgSeriesUrl: String = "",
    val bgSearchUrl: String = "",

    // Banner promocional da tela inicial
    val homePromoBannerUrl: String = "",
)
