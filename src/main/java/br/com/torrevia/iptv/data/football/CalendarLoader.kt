/*
 * Loads one competition's calendar for a month as a Result, trying three sources in turn: the
 * in-memory cache, the monthly schedule filtered to this league, and then the calendar API. The
 * cache map, competitions cache and mutex all live on the repository, so this loader shares that
 * state with other callers. A successful API result is cached and persisted. When the API fails,
 * the loader returns the older cached calendar or the empty schedule-derived one if it has either.
 */
package br.com.torrevia.iptv.data.football

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class CalendarLoader(
    private val competitionId: Int,
    private val month: String,
    private val forceRefresh: Boolean,
    private val repository: FootballRepository,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<FootballCalendarUi> {
        // Cache entries are per competition and month. forceRefresh skips the five-minute
        // freshness check.
        val key = "$competitionId|$month"
        if (!forceRefresh) {
            repository.fresh(repository.calendarCache[key], FootballRepository.CALENDAR_TTL_MS)?.let { cached ->
                return Result.success(cached)
            }
        }

        // Try to build the calendar from the monthly schedule before asking the API.
        var scheduleFallback: FootballCalendarUi? = null
        // If loading the schedule fails, getOrNull gives null and the loader goes straight to the
        // API path.
        repository.schedule(month, forceRefresh).getOrNull()?.let { scheduleData ->
            val competition = repository.competitionsCache?.value
                ?.firstOrNull { it.id == competitionId }
            // For example, with competitionId 7 and schedule matches from leagues 3 and 7, only
            // the league 7 matches are kept.
            val filteredMatches = scheduleData.matches.filter { it.match.league.id == competitionId }
            val fromSchedule = FootballCalendarUi(
                competitionId = competitionId,
                competitionLabel = competition?.label.orEmpty(),
                month = month,
                matches = filteredMatches,
                generatedAt = scheduleData.generatedAt,
            )
            val now = repository.nowMs()
            // This value is cached only when it has matches. An empty one is kept locally as a
            // fallback below.
            if (fromSchedule.matches.isNotEmpty()) {
                repository.calendarCache[key] = FootballRepository.TimedValue(fromSchedule, now)
                return Result.success(fromSchedule)
            }
            scheduleFallback = fromSchedule
        }

        // The cache is checked again inside the lock because another caller may have filled it
        // while this one waited, which avoids a second API request.
        repository.calendarMutex.withLock {
            if (!forceRefresh) {
                repository.fresh(repository.calendarCache[key], FootballRepository.CALENDAR_TTL_MS)?.let { fresh ->
                    return Result.success(fresh)
                }
            }
            // This is captured before the request so a failure can still return data, and a cached
            // entry, even a stale one, is preferred over the empty schedule-derived calendar.
            val previous = repository.calendarCache[key]?.value ?: scheduleFallback
            val result = runCatching {
                val response = repository.api.footballCalendar(repository.bearer(), competitionId, month)
                // error() turns a response with ok set to false into a failure, using the server
                // message or a default text when the message is blank.
                if (!response.ok) {
                    error(response.message.ifBlank { "Calendário indisponível no Flashscore." })
                }
                FootballCalendarUi(
                    competitionId = response.competitionId,
                    competitionLabel = response.competitionLabel,
                    month = response.month,
                    matches = repository.mapMatches(response.matches, resolveChannels = false),
                    generatedAt = response.generatedAt,
                )
            }
            if (result.isSuccess) {
                // The !! cannot throw because isSuccess was just checked.
                val ui = result.getOrNull()!!
                val now = repository.nowMs()
                repository.calendarCache[key] = FootballRepository.TimedValue(ui, now)
                repository.persistCalendar(ui, now)
            }
            // On failure fall back to the previously cached calendar, if any.
            val out = result.getOrElse { error ->
                if (error is CancellationException) return Result.failure(error)
                if (previous != null) return Result.success(previous)
                return Result.failure(error)
            }
            return Result.success(out)
        }
    }
}
