/*
 * Describes one date's matches; available defaults to true, stale to false.
 */
package br.com.torrevia.iptv.core.network

data class FootballDayDto(
    val date: String = "",
    val available: Boolean = true,
    val stale: Boolean = false,
    val matches: List<FootballMatchDto> = emptyList()
)
