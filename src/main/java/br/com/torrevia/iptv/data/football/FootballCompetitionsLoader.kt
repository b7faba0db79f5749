/*
 * Loads the football competition list through a cached, lock-guarded fetch. A fresh cached list is
 * returned at once; otherwise one caller at a time asks the API, localizes country names, sorts,
 * then stores the list in memory and through persistCompetitions. When the fetch fails, the
 * previous list is returned if one exists.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun FootballRepository.loadCompetitions(
    forceRefresh: Boolean
): Result<List<FootballCompetitionDto>> {
    // Competitions are cached for 6 hours.
    if (!forceRefresh) {
        // This path returns without taking the lock; 21600000 ms is 6 × 60 × 60 × 1000.
        fresh(competitionsCache, 21600000L)?.let { return Result.success(it) }
    }

    // The check is repeated under the mutex so callers that waited behind a fetch reuse the list
    // it just cached instead of calling the API again; forceRefresh skips both checks but still
    // waits its turn.
    competitionsMutex.withLock {
        if (!forceRefresh) {
            fresh(competitionsCache, 21600000L)?.let { return Result.success(it) }
        }

        // Last known list, served when the refresh fails.
        val stale = competitionsCache?.value

        return runCatching {
            val response = api.footballCompetitions(bearer())
            // A response with ok false becomes a failure, carrying the server message unless that
            // message is blank.
            if (!response.ok) {
                throw IllegalStateException(response.message.ifBlank { "Não foi possível carregar os campeonatos Flashscore." })
            }
            response.competitions
                .map { it.copy(country = FootballPtBr.countryName(it.country)) }
                .sortedWith(
                    compareBy<FootballCompetitionDto> {
                        // Orders by the server's priority, then by label within a priority.
                        it.priority
                    }.thenBy { it.label }
                )
        }.onSuccess {
            // The memory and persisted copies share one timestamp.
            val time = nowMs()
            competitionsCache = FootballRepository.TimedValue(it, time)
            persistCompetitions(it, time)
        }.recoverCatching { error ->
            if (error is CancellationException) throw error
            stale ?: throw error
        }
    }
}
