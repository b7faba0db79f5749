/*
 * Loads one section of a fixture's match detail, returning a cached copy younger than 20 seconds
 * unless a refresh is forced. Fetches for each section kind run under their own repository mutex.
 * Successful results are cached with a timestamp, and failures fall back to the last cached value.
 */
package br.com.torrevia.iptv.data.football

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal class FootballDetailLoader(
    private val section: String,
    private val fixtureId: String,
    private val forceRefresh: Boolean,
    private val repository: FootballRepository,
) {
    suspend operator fun invoke(): Result<FootballMatchDetailUi> {
        // Normalizes the section name, e.g. " Lineups " becomes "lineups", and a blank one becomes
        // "details".
        val key = section.trim().lowercase().ifBlank { "details" }
        // The cache is keyed per fixture and section, e.g. "123|lineups".
        val cacheKey = "$fixtureId|$key"
        if (!forceRefresh) {
            repository.fresh(repository.detailCache[cacheKey], 20_000L)?.let { return Result.success(it) }
        }
        // Any other key, including "details", shares the summary mutex.
        val mutex = when (key) {
            "lineups" -> repository.detailLineupsMutex
            "statistics" -> repository.detailStatisticsMutex
            else -> repository.detailSummaryMutex
        }
        mutex.withLock {
            // Checked again after the lock is taken, so a caller that waited reuses the result
            // another caller just stored.
            if (!forceRefresh) {
                repository.fresh(repository.detailCache[cacheKey], 20_000L)?.let { return Result.success(it) }
            }
            val stale = repository.detailCache[cacheKey]?.value
            // On failure fall back to the last cached detail, if any; cancellation is never masked.
            return runCatching { fetchDetail(key) }
                .onSuccess { repository.detailCache[cacheKey] = FootballRepository.TimedValue(it, repository.nowMs()) }
                .recoverCatching { error ->
                    if (error is CancellationException) throw error
                    stale ?: throw error
                }
        }
    }

    private suspend fun fetchDetail(key: String): FootballMatchDetailUi {
        val detail = repository.api.footballMatchDetail(
            bearerToken = repository.bearer(),
            fixtureId = fixtureId,
            section = key,
        )
        // A missing match fails even when ok is true; a non-blank server message replaces the
        // default text.
        val match = detail.match ?: throw IllegalStateException(
            detail.message.ifBlank { "Partida não encontrada no Flashscore." },
        )
        check(detail.ok) { detail.message.ifBlank { "Não foi possível carregar a partida." } }
        val competitionId = detail.competitionId
        return FootballMatchDetailUi(
            competitionId,
            repository.mapMatches(listOf(match), false).first(),
            detail.events.map { it.copy(team = repository.localizeTeam(it.team)) },
            detail.lineups.map { it.copy(team = repository.localizeTeam(it.team)) },
            detail.statistics.map { it.copy(team = repository.localizeTeam(it.team)) },
            detail.message,
        )
    }
}
