/*
 * Describes one featured home item read from JSON with Moshi; @Json maps snake_case keys, and
 * every field defaults to an empty string.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class HomeFeaturedItemDto(
    @Json(name = "content_type") val contentType: String = "",
    @Json(name = "content_id") val contentId: String = "",
    val title: String = "",
    val poster: String = "",
    val backdrop: String = "",
    @Json(name = "category_id") val categoryId: String = "",
    @Json(name = "category_name") val categoryName: String = "",
    @Json(name = "container_ext") val containerExt: String = "",
)
