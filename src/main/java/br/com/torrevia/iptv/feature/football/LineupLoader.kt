/*
 * Fetches one match's detail from the repository with the "lineups" argument and returns its
 * Result as is, so the caller handles failure.
 */
package br.com.torrevia.iptv.feature.football

import br.com.torrevia.iptv.data.football.FootballMatchDetailUi
import br.com.torrevia.iptv.data.football.FootballRepository

internal class LineupLoader(
    private val repository: FootballRepository,
    private val matchId: String
) {
    suspend fun load(): Result<FootballMatchDetailUi> = repository.detail(matchId, "lineups")
}
