/*
 * Loads one competition's standings through an in-memory cache keyed by competition id, with a
 * mutex around the network fetch and a fallback to the previously cached standings when the fetch
 * fails. Team names in group rows and the matches in knockout rounds are localized before the
 * result is cached and persisted.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.data.football.FootballRepository.TimedValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun FootballRepository.loadStandings(
    forceRefresh: Boolean,
    competitionId: Int
): Result<FootballStandingsUi> {
    if (!forceRefresh) fresh(standingsCache[competitionId], 3 * 60_000L)?.let { return Result.success(it) }
    return standingsMutex.withLock {
        // Rechecked under the lock; 3 * 60_000L is 180,000 ms, shorter than the schedule's 300,000
        // ms window.
        if (!forceRefresh) fresh(standingsCache[competitionId], 3 * 60_000L)?.let { return@withLock Result.success(it) }
        val previous = standingsCache[competitionId]?.value
        runCatching {
            val response = api.footballStandings(bearer(), competitionId)
            if (!response.ok) error(response.message.ifBlank { "Classificação indisponível no Flashscore." })
            FootballStandingsUi(
                available = response.available,
                currentStage = response.currentStage,
                competitionId = response.competitionId,
                competitionLabel = response.competitionLabel,
                season = response.season,
                logo = response.logo,
                format = response.format,
                message = response.message,
                groups = response.groups.map { group ->
                    group.copy(rows = group.rows.map { row -> row.copy(team = localizeTeam(row.team)) })
                },
                knockout = response.knockout.map { round -> round.copy(matches = round.matches.map(::localizeMatch)) }
            )
        }.onSuccess { standings ->
            val now = nowMs()
            standingsCache[competitionId] = TimedValue(standings, now)
            persistStandings(standings, now)
        }.recoverCatching { error ->
            if (error is CancellationException) throw error
            // After an earlier successful load, a failure returns that older standings object;
            // with no earlier load, the error stays the result.
            previous ?: throw error
        }
    }
}
