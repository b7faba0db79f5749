/*
 * Lookup entry whose key, type and title must be given, while year, imdb_id and tmdb_id default to
 * empty strings.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class MetadataLookupItem(
    val key: String,
    val type: String,
    val title: String,
    val year: String = "",
    @param:Json(name = "imdb_id") val imdbId: String = "",
    @param:Json(name = "tmdb_id") val tmdbId: String = ""
)
