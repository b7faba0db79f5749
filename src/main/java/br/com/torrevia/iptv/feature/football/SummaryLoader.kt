/*
 * Fetches one match's detail with the "details" argument and returns the repository's Result as
 * is, leaving failure handling to the caller.
 */
package br.com.torrevia.iptv.feature.football

import br.com.torrevia.iptv.data.football.FootballMatchDetailUi
import br.com.torrevia.iptv.data.football.FootballRepository

internal class SummaryLoader(
    private val repository: FootballRepository,
    private val matchId: String
) {
    suspend fun load(): Result<FootballMatchDetailUi> = repository.detail(matchId, "details")
}
