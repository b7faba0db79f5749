/*
 * Waits 750 ms, then fetches a schedule and one competition's calendar. Each result goes to its
 * callback only if the selection still matches it.
 */
package br.com.torrevia.iptv.feature.football

import br.com.torrevia.iptv.data.football.FootballCalendarUi
import br.com.torrevia.iptv.data.football.FootballRepository

import kotlinx.coroutines.delay

internal suspend fun loadFootballSchedules(
    repository: FootballRepository,
    selectedAllMonth: () -> String,
    allSchedule: (FootballCalendarUi?) -> Unit,
    selectedCompetitionId: () -> Int,
    selectedCalendarMonth: () -> String,
    calendar: (FootballCalendarUi?) -> Unit,
) {
    delay(750)
    // A failed schedule fetch returns here, so no calendar is fetched either.
    val scheduleUi = repository.schedule(selectedAllMonth()).getOrElse { return }
    if (selectedAllMonth() == scheduleUi.month) allSchedule(scheduleUi)
    val requestedCompetitionId = selectedCompetitionId()
    // A zero or negative selection falls back to the first cached competition; with none cached,
    // the id is 0 and the call ends.
    val competitionId = requestedCompetitionId.takeIf { it > 0 } ?: repository.cachedCompetitions().firstOrNull()?.id ?: 0
    if (competitionId <= 0) return
    val targetMonth = selectedCalendarMonth()
    repository.calendar(competitionId, targetMonth).onSuccess { calendarUi ->
        if (selectedCompetitionId() == requestedCompetitionId && selectedCalendarMonth() == calendarUi.month) {
            calendar(calendarUi)
        }
    }
}
