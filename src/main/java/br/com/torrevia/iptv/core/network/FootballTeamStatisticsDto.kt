/*
 * Pairs one team with its list of statistics, both defaulting to empty values.
 */
package br.com.torrevia.iptv.core.network

data class FootballTeamStatisticsDto(
    val team: FootballTeamDto = FootballTeamDto(),
    val statistics: List<FootballStatisticDto> = emptyList(),
)
