/*
 * Builds home football data from two legacy endpoints, today and tomorrow, requested concurrently
 * in the caller's scope. Each call is wrapped in runCatching. A thrown error or a response whose
 * ok flag is false drops that day, and load throws only when both days are missing, using the
 * first non-blank message. Surviving days get their matches mapped with channel resolution and are
 * sorted by date.
 */
package br.com.torrevia.iptv.data.football

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Carrega a agenda legada de hoje e amanha. */
internal class LegacyHomeLoader(
    private val repository: FootballRepository,
    private val auth: String,
) {
    suspend fun load(scope: CoroutineScope): FootballHomeUi {
        // Both async jobs start before either await, so the two requests run in parallel.
        val todayJob = scope.async { runCatching { repository.fastApi.footballToday(auth) } }
        val tomorrowJob = scope.async { runCatching { repository.fastApi.footballTomorrow(auth) } }
        val todayResponse = todayJob.await().getOrNull()
        val tomorrowResponse = tomorrowJob.await().getOrNull()
        val todayRaw = todayResponse?.takeIf { it.ok }
        val tomorrowRaw = tomorrowResponse?.takeIf { it.ok }
        if (todayRaw == null && tomorrowRaw == null) {
            // A mensagem vem das respostas brutas, mesmo quando não estão ok.
            throw IllegalStateException(
                todayResponse?.message?.takeIf { it.isNotBlank() }
                    ?: tomorrowResponse?.message?.takeIf { it.isNotBlank() }
                    ?: "Não foi possível consultar o Futebol."
            )
        }
        val firstDays = buildList {
            todayRaw?.let { add(FootballDayUi(it.date, repository.mapMatches(it.matches, resolveChannels = true))) }
            tomorrowRaw?.let { add(FootballDayUi(it.date, repository.mapMatches(it.matches, resolveChannels = true))) }
        }.sortedBy { it.date }
        // generatedAt is the larger of the two responses' values, or empty when neither supplied
        // one.
        return FootballHomeUi(
            days = firstDays,
            generatedAt = listOfNotNull(todayRaw?.generatedAt, tomorrowRaw?.generatedAt).maxOrNull().orEmpty(),
        )
    }
}
