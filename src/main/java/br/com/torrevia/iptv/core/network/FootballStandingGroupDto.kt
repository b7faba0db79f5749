/*
 * Holds one named group of standings as a list of team rows.
 */
package br.com.torrevia.iptv.core.network

data class FootballStandingGroupDto(
    val name: String = "",
    val rows: List<FootballStandingRowDto> = emptyList()
)
