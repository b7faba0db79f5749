/*
 * Describes one startup banner image; width and height default to 16 and 9, a 16:9 shape.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class StartupBannerDto(
    val id: Int = 0,
    val title: String = "",
    @Json(name = "image_url") val imageUrl: String = "",
    val width: Int = 16,
    val height: Int = 9
)
