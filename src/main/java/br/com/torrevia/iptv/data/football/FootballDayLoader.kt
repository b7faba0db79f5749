/*
 * Loads one day's matches with the same cache-then-fetch flow. Entries are cached per date string
 * and count as fresh for 45 seconds. When the fetch fails, the previous entry for that date is
 * returned if one exists.
 */
package br.com.torrevia.iptv.data.football

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun FootballRepository.loadDay(
    forceRefresh: Boolean,
    date: String
): Result<FootballDayUi> {
    // A day's matches are cached for 45 seconds.
    if (!forceRefresh) {
        fresh(dayCache[date], 45000L)?.let { return Result.success(it) }
    }

    // A single mutex covers every date, so fetches for different days run one after another.
    dayMutex.withLock {
        if (!forceRefresh) {
            fresh(dayCache[date], 45000L)?.let { return Result.success(it) }
        }

        // Last known day, served when the refresh fails.
        val stale = dayCache[date]?.value

        return runCatching {
            val response = api.footballDay(bearer(), date)
            if (!response.ok) {
                throw IllegalStateException(response.message.ifBlank { "Não foi possível carregar as partidas de $date." })
            }
            // The server's date is kept unless it is blank, but the entry is still cached under
            // the requested date key.
            FootballDayUi(
                date = response.date.ifBlank { date },
                matches = mapMatches(response.matches, false)
            )
        }.onSuccess {
            val time = nowMs()
            dayCache[date] = FootballRepository.TimedValue(it, time)
            persistDay(it, time)
        }.recoverCatching { error ->
            if (error is CancellationException) throw error
            stale ?: throw error
        }
    }
}
