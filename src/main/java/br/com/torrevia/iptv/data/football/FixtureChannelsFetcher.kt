/*
 * Calls the repository's fastApi footballMatchChannel for the fixture id given at construction,
 * passing along repository.bearer() and repository.nowMs().
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballMatchChannelResponse

internal class FixtureChannelsFetcher(
    private val repository: FootballRepository,
    private val fixtureId: String,
) {
    suspend fun fetch(): FootballMatchChannelResponse =
        repository.fastApi.footballMatchChannel(repository.bearer(), fixtureId, repository.nowMs())
}
