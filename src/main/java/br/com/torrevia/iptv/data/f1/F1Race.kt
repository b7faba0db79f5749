/*
 * Holds one race decoded by Moshi from JSON. Snake_case keys map to camelCase fields, and defaults
 * fill any keys the payload leaves out.
 */
package br.com.torrevia.iptv.data.f1

import com.squareup.moshi.Json

data class F1Race(
    val id: Int,
    val round: Int,
    val name: String,
    val country: String,
    @Json(name = "country_code") val countryCode: String = "",
    val circuit: String,
    val date: String,
    val at: String = "",
    val length: Double = 0.0,
    val laps: Int = 0,
    @Json(name = "card_url") val cardUrl: String = "",
    @Json(name = "map_url") val mapUrl: String = "",
    @Json(name = "banner_url") val bannerUrl: String = "",
    val sessions: List<F1Session> = emptyList(),
    val results: List<F1Result> = emptyList(),
)
