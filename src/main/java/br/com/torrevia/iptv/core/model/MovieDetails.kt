/*
 * Holds the display metadata for one movie; every field except id and title defaults to empty, so
 * partially known details can still be built.
 */
package br.com.torrevia.iptv.core.model

data class MovieDetails(
    val id: String,
    val title: String,
    val poster: String = "",
    val backdrop: String = "",
    val plot: String = "",
    val rating: String = "",
    val year: String = "",
    val duration: String = "",
    val genre: String = "",
    val director: String = "",
    val cast: String = "",
    val castMembers: List<CastMember> = emptyList(),
    val trailerUrl: String = "",
)
