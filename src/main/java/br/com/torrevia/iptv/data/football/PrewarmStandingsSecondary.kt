/*
 * Returns the repository's standings result for one competition, unchanged.
 */
package br.com.torrevia.iptv.data.football

internal suspend fun FootballRepository.prewarmStandingsSecondary(competitionId: Int): Result<FootballStandingsUi> =
    standings(competitionId)
