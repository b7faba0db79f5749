/*
 * Starts up to three repository loads as child coroutines of the receiver scope, and returns only
 * the standings result.
 */
package br.com.torrevia.iptv.data.football

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads whatever is not cached yet in parallel, then waits for each load in turn.
internal suspend fun CoroutineScope.prewarmSecondary(
    repository: FootballRepository,
    hasSchedule: Boolean,
    competitionId: Int,
    hasCalendar: Boolean,
    hasStandings: Boolean,
    month: String,
): Result<FootballStandingsUi>? {
    val scheduleJob = if (!hasSchedule) async { repository.prewarmScheduleSecondary(month) } else null
    // Calendar and standings are requested only for a positive competitionId, so zero or a
    // negative id skips both.
    val calendarJob = if (competitionId > 0 && !hasCalendar) async { repository.prewarmCalendarSecondary(competitionId, month) } else null
    val standingsJob = if (competitionId > 0 && !hasStandings) async { repository.prewarmStandingsSecondary(competitionId) } else null
    // The schedule and calendar results are discarded, but awaiting them keeps this call from
    // returning before they finish.
    scheduleJob?.await()
    calendarJob?.await()
    // Null when hasStandings is true or competitionId is not positive.
    return standingsJob?.await()
}
