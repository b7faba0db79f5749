/*
 * Wraps a list of actor films with an ok flag, defaulting to false and empty.
 */
package br.com.torrevia.iptv.core.network

data class ActorMoviesResponse(
    val ok: Boolean = false,
    val movies: List<ActorMovieDto> = emptyList(),
)
