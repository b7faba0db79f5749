/*
 * Banner data read by Moshi, with snake_case JSON keys such as button_text and image_url mapped
 * onto camelCase properties; id defaults to 0L and every other field to an empty string.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class BannerDto(
    val id: Long = 0L,
    val title: String = "",
    val subtitle: String = "",
    val badge: String = "",
    @Json(name = "button_text") val buttonText: String = "",
    @Json(name = "image_url") val imageUrl: String = "",
    @Json(name = "content_type") val contentType: String = "",
    @Json(name = "content_id") val contentId: String = "",
    @Json(name = "content_section") val contentSection: String = "",
    @Json(name = "logo_url") val logoUrl: String = "",
)
