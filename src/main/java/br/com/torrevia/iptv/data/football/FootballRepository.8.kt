package br.com.torrevia.iptv.data.football

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class FootballRepository {
    @Volatile
    private var homeCache: TimedValue<FootballHomeUi>? = null
    private val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    private val channelConfiguredCache = ConcurrentHashMap<String, TimedValue<Boolean>>()
    private val matchChannelTraceState = ConcurrentHashMap<String, String>()

    suspend fun matchChannels(fixtureId: String): Result<FootballChannelLinkUi> = withContext(Dispatchers.IO) {
        val startedAt = nowMs()
        runCatching {
            val response = withTimeout(MATCH_CHANNEL_TIMEOUT_MS) {
                fetchMatchChannelResponse(fixtureId)
            }
            if (!response.ok) {
                throw IllegalStateException(response.message.takeIf { it.isNotBlank() } ?: "N\u00c3\u00a3o foi poss\u00c3\u00advel consultar o canal da partida.")
            }
            // Recorded as soon as the server answers, so a false flag is cached too, even though
            // no channels are returned for it.
            channelConfiguredCache[fixtureId] = TimedValue(response.channelConfigured, nowMs())
            val serverChannelIds = response.channels
                .map { it.id.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            // When the match is not configured, no channels are returned, but the server ids are
            // still reported.
            val channels = if (!response.channelConfigured) {
                emptyList()
            } else {
                // Dedup here uses the raw id, while the reported ids are trimmed; channels that
                // fail to resolve are dropped.
                response.channels
                    .distinctBy { it.id }
                    .mapNotNull { serverChannel ->
                        resolveServerChannel(serverChannel)
                    }
            }
            val resolvedChannelIds = channels.map { it.channel.id }
            // Log only when the outcome for this match differs from the previous one.
            val traceState = "OK|${response.channelConfigured}|${serverChannelIds.joinToString(",")}|${resolvedChannelIds.joinToString(",")}"
            // The ids are joined in order, so the same ids in a new order also count as a change.
            if (matchChannelTraceState.put(fixtureId, traceState) != traceState) {
                val elapsedMs = nowMs() - startedAt
                Log.i(
                    "TorreViaFootballLink",
                    "MATCH_CHANNEL_CHANGE match=$fixtureId ms=$elapsedMs configured=${response.channelConfigured} serverIds=$serverChannelIds resolvedIds=$resolvedChannelIds",
                )
            }
            FootballChannelLinkUi(
                channelConfigured = response.channelConfigured,
                channels = channels,
                serverChannelIds = serverChannelIds,
            )
        }.onFailure { error ->
            val traceState = "FAIL|${error.javaClass.simpleName}|${error.message.orEmpty()}"
            if (matchChannelTraceState.put(fixtureId, traceState) != traceState) {
                Log.e("TorreViaFootballLink", "MATCH_CHANNEL_FAIL match=$fixtureId ms=${nowMs() - startedAt} ${error.javaClass.simpleName}: ${error.message}", error)
            }
        }
    }

    fun removeMatchFromHomeCache(matchId: String): FootballHomeUi? {
        ensureOwner()
        if (matchId.isBlank()) return cachedHome()
        // Suppression is recorded even when no home is cached, so later loads still hide the
        // match.
        suppressNoChannelMatch(matchId)
        val cached = homeCache ?: return null
        var changed = false
        val updatedDays = cached.value.days.map { day ->
            val filteredMatches = day.matches.filterNot { item -> item.match.id == matchId }
            if (filteredMatches.size != day.matches.size) {
                changed = true
            }
            if (filteredMatches === day.matches) day else day.copy(matches = filteredMatches)
        }
        val updatedHome = filterSuppressedHome(cached.value.copy(days = updatedDays))
        // Nothing removed: nothing is persisted, and the current filtered view is returned.
        if (!changed) return filterSuppressedHome(FootballHomePolicy.current(cached.value))
        // The original save time is kept, so a removal never makes the cache look fresher.
        homeCache = TimedValue(updatedHome, cached.savedAtMs)
        persistHome(updatedHome, cached.savedAtMs)
        // Only days already in the day cache are replaced, each keeping its own save time.
        updatedHome.days.forEach { day ->
            val cachedDay = dayCache[day.date]
            if (cachedDay != null) {
                dayCache[day.date] = TimedValue(day, cachedDay.savedAtMs)
            }
        }
        return filterSuppressedHome(FootballHomePolicy.current(updatedHome))
    }

    fun invalidateChannelCache() {
        channelConfiguredCache.clear()
        // Clearing the trace makes the next result for every match log again.
        matchChannelTraceState.clear()
    }

    companion object {
        private const val MATCH_CHANNEL_TIMEOUT_MS = 2_500L
    }
}
