/*
 * Waits 1.2 s, calls repository.snapshot(), then pushes out the repository's cached competitions,
 * schedule, calendar and standings. The selected competition, schedule and calendar states are
 * written directly, and the rest go through callbacks.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.data.football.FootballCalendarUi
import br.com.torrevia.iptv.data.football.FootballRepository
import br.com.torrevia.iptv.data.football.FootballStandingsUi

import kotlinx.coroutines.delay

internal suspend fun refreshFootballData(
    repository: FootballRepository,
    competitions: (List<FootballCompetitionDto>) -> Unit,
    selectedCompetitionId: MutableState<Int>,
    selectedAllMonth: () -> String,
    allSchedule: MutableState<FootballCalendarUi?>,
    selectedCalendarMonth: () -> String,
    calendar: MutableState<FootballCalendarUi?>,
    standings: (FootballStandingsUi?) -> Unit,
) {
    delay(1_200)
    repository.snapshot()
    val cached = repository.cachedCompetitions()
    if (cached.isNotEmpty()) {
        competitions(cached)
        // A selection of 0 is replaced by the first cached competition, while a non-zero choice is
        // kept.
        if (selectedCompetitionId.value == 0) selectedCompetitionId.value = cached.first().id
    }
    repository.cachedSchedule(selectedAllMonth())?.let {
        // An empty cached schedule is written only when the state is still null.
        if (it.matches.isNotEmpty() || allSchedule.value == null) allSchedule.value = it
    }
    // Same fallback as the selection above; with no selection and nothing cached, calendar and
    // standings are skipped.
    val competitionId = selectedCompetitionId.value.takeIf { it > 0 }
        ?: cached.firstOrNull()?.id
        ?: 0
    if (competitionId > 0) {
        repository.cachedCalendar(competitionId, selectedCalendarMonth())?.let {
            if (it.matches.isNotEmpty() || calendar.value == null) calendar.value = it
        }
        repository.cachedStandings(competitionId)?.let(standings)
    }
}
