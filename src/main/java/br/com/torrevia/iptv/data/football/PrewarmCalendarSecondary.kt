/*
 * Returns the repository's calendar result for one competition and month, unchanged.
 */
package br.com.torrevia.iptv.data.football

internal suspend fun FootballRepository.prewarmCalendarSecondary(
    competitionId: Int,
    month: String,
): Result<FootballCalendarUi> =
    calendar(competitionId, month)
