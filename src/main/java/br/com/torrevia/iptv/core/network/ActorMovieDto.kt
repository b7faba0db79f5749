/*
 * Describes one film linked to an actor; the year is kept as text.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class ActorMovieDto(
    val id: Int = 0,
    val title: String = "",
    val year: String = "",
    @Json(name = "original_title") val originalTitle: String = "",
)
