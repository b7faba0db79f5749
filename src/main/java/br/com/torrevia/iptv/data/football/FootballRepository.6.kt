package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FootballRepository internal constructor(
    private val api: TorreViaApi?,
    private val fastApi: TorreViaApi?
) {
    private val homeMutex = Mutex()
    val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()

    @Volatile
    var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null
        private set

    @Volatile
    private var homeCache: TimedValue<FootballHomeUi>? = null

    @Volatile
    private var cacheOwner: String? = null

    // Serves the cached home while it is fresh; otherwise loads the bootstrap, falls back to the
    // legacy home or the stale copy, and caches the result for the owner that requested it.
    suspend fun home(forceRefresh: Boolean): Result<FootballHomeUi> =
        withContext(Dispatchers.IO) {
            ensureOwner()
            // A cached home counts as fresh for 15 000 ms (15 s).
            if (!forceRefresh) homeCache.fresh(15_000L)?.let {
                return@withContext Result.success(filterSuppressedHome(FootballHomePolicy.current(it)))
            }
            homeMutex.withLock {
                // Checked again after taking the lock, because a caller that held the lock may
                // have just refreshed the cache.
                if (!forceRefresh) homeCache.fresh(15_000L)?.let {
                    return@withContext Result.success(filterSuppressedHome(FootballHomePolicy.current(it)))
                }
                // Captured before any network call so every failure path can still fall back to
                // this copy.
                val stale = homeCache?.value
                val ownerAtRequest = cacheOwner

                // Without a token, serve the previous home marked stale; fail only if none was
                // cached.
                val token = runCatching { bearer() }.getOrElse {
                    return@withContext stale?.let { s -> Result.success(s.copy(stale = true)) }
                        ?: Result.failure(it)
                }

                // Builds the home from the original endpoint, mapping every day concurrently.
                suspend fun legacyHome(token: String): FootballHomeUi = coroutineScope {
                    val response = api!!.footballHome(token)
                    if (!response.ok) error(response.message)
                    FootballHomeUi(
                        days = response.days.map { day ->
                            async { FootballDayUi(day.date, mapMatches(day.matches, resolveChannels = true)) }
                        }.awaitAll().sortedBy(FootballDayUi::date),
                        generatedAt = response.generatedAt,
                        stale = response.stale
                    )
                }

                var result = runCatching {
                    val response = fastApi!!.footballBootstrap(token)
                    if (!response.ok) error(response.message.ifBlank { "Bootstrap do Futebol indispon\u00c3\u00advel." })
                    FootballHomePolicy.validate(response)
                    val ui = FootballHomeUi(
                        days = response.days.map {
                            FootballDayUi(it.date, mapMatches(it.matches, resolveChannels = true))
                        }.sortedBy(FootballDayUi::date),
                        generatedAt = response.generatedAt,
                        stale = response.stale
                    )
                    if (response.competitions.isNotEmpty()) {
                        // One timestamp is shared by the in-memory and persisted copies so both
                        // expire together.
                        val loadedAt = nowMs()
                        competitionsCache = TimedValue(
                            response.competitions.map { c ->
                                c.copy(country = FootballPtBr.countryName(c.country))
                            }.sortedWith(compareBy({ it.country }, { it.name })),
                            loadedAt
                        )
                        persistCompetitions(competitionsCache!!.value, loadedAt)
                    }
                    ui
                }.recoverCatching {
                    legacyHome(token)
                }.recoverCatching {
                    // Rethrow cancellation so a cancelled load is not turned into a successful
                    // stale result.
                    if (it is CancellationException) throw it
                    stale?.copy(stale = true) ?: throw it
                }.mapCatching {
                    // Applied to every outcome, including the stale fallback, so suppressed and
                    // unlinked matches never reach callers.
                    filterSuppressedHome(filterHomeByLinkedChannel(reconcileSuppressedMatches(it)))
                }
                result.onSuccess { ui ->
                    ensureOwner()
                    // Cache only if the owner has not changed since this request began, so a home
                    // loaded for one owner is never stored or persisted for another.
                    if (ownerAtRequest == cacheOwner) {
                        val loadedAt = nowMs()
                        homeCache = TimedValue(ui, loadedAt)
                        persistHome(ui, loadedAt)
                        // Each day is cached with the home's timestamp, so it ages with the home.
                        ui.days.forEach { dayCache[it.date] = TimedValue(it, loadedAt) }
                    }
                }
                result
            }
        }

    companion object {
    }

}
