/*
 * Bundles what a match detail view shows: the match with its channel options, event, lineup and
 * team statistics lists, a competition id and a message.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballEventDto
import br.com.torrevia.iptv.core.network.FootballLineupDto
import br.com.torrevia.iptv.core.network.FootballTeamStatisticsDto

data class FootballMatchDetailUi(
    val competitionId: Int,
    val match: FootballMatchUi,
    val events: List<FootballEventDto>,
    val lineups: List<FootballLineupDto>,
    val statistics: List<FootballTeamStatisticsDto>,
    val message: String
)
