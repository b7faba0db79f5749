/*
 * One metadata result as decoded from JSON; every field defaults to false or an empty string, so
 * an absent value shows up as empty text, never null, and only imdb_rating and imdb_id use
 * snake-case names.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class MetadataItemDto(
    val key: String = "",
    val found: Boolean = false,
    val title: String = "",
    val rating: String = "",
    @param:Json(name = "imdb_rating") val imdbRating: String = "",
    @param:Json(name = "imdb_id") val imdbId: String = "",
    val year: String = "",
    val synopsis: String = "",
    val poster: String = "",
    val backdrop: String = "",
    val genre: String = "",
    val director: String = "",
    val cast: String = "",
    val duration: String = "",
    val source: String = ""
)
