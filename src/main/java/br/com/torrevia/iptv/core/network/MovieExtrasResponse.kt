/*
 * Decoded movie-extras reply; missing fields give ok false, no cast members and an empty trailer
 * URL.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class MovieExtrasResponse(
    val ok: Boolean = false,
    @param:Json(name = "cast_members") val castMembers: List<CastMemberDto> = emptyList(),
    @param:Json(name = "trailer_url") val trailerUrl: String = ""
)
