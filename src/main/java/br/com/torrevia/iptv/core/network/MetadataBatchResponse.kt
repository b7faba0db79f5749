/*
 * Decoded batch metadata reply; any field missing from the JSON takes its default, so an empty
 * object reads as ok false with no items.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class MetadataBatchResponse(
    val ok: Boolean = false,
    val items: List<MetadataItemDto> = emptyList(),
    @param:Json(name = "omdb_enabled") val omdbEnabled: Boolean = false,
    @param:Json(name = "tmdb_enabled") val tmdbEnabled: Boolean = false
)
