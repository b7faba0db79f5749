/*
 * One team's standing with position, points, wins, color and drivers text; Moshi reads logoUrl
 * from logo_url.
 */
package br.com.torrevia.iptv.data.f1

import com.squareup.moshi.Json

data class F1Team(
    val id: String,
    val position: Int,
    val name: String,
    val color: String = "FF4960",
    val points: Double = 0.0,
    val drivers: String = "",
    val wins: Int = 0,
    @Json(name = "logo_url") val logoUrl: String = ""
)
