/*
 * Holds one popular-search entry that Moshi maps from JSON, renaming the snake_case keys through
 * @Json.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class SearchPopularItemDto(
    @Json(name = "content_type") val contentType: String = "",
    @Json(name = "content_key") val contentKey: String = "",
    val title: String = "",
    val opens: Int = 0,
)
