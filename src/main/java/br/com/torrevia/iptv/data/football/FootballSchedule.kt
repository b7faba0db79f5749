/*
 * Loads one month's football calendar through an in-memory cache keyed by month, fetching from the
 * API under a mutex and falling back to the last cached calendar when the fetch fails.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.data.football.FootballRepository.TimedValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun FootballRepository.loadSchedule(
    forceRefresh: Boolean,
    month: String
): Result<FootballCalendarUi> {
    if (!forceRefresh) fresh(scheduleCache[month], 5 * 60_000L)?.let { return Result.success(it) }
    return scheduleMutex.withLock {
        // Checked again inside the lock so callers queued behind an in-flight fetch reuse its
        // freshly cached calendar instead of fetching again.
        if (!forceRefresh) fresh(scheduleCache[month], 5 * 60_000L)?.let { return@withLock Result.success(it) }
        val previous = scheduleCache[month]?.value
        runCatching {
            val response = api.footballSchedule(bearer(), month)
            if (!response.ok) error(response.message.ifBlank { "Agenda indisponível." })
            FootballCalendarUi(
                0,
                competitionLabel = response.competitionLabel.ifBlank { "Todos os jogos" },
                month = response.month.ifBlank { month },
                matches = mapMatches(response.matches, false),
                generatedAt = response.generatedAt
            )
        }.onSuccess { calendar ->
            val now = nowMs()
            scheduleCache[month] = TimedValue(calendar, now)
            persistCalendar(calendar, now)
        }.recoverCatching { error ->
            if (error is CancellationException) throw error
            // A failure, including cancellation, returns the earlier calendar for this month when
            // one exists, even if stale; otherwise the error stays the result.
            previous ?: throw error
        }
    }
}
