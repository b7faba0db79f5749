package br.com.torrevia.iptv.data.football

import android.util.Log
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withTimeout

class FootballRepository(
    internal val api: TorreViaApi
) {
    internal val fastApi = TorreViaApi.create(
        baseUrl = "http://203.0.113.10/",
        connectTimeoutSeconds = 3L,
        readTimeoutSeconds = 6L,
        writeTimeoutSeconds = 6L,
        callTimeoutSeconds = 9L
    )

    // Re-checks matches hidden for lacking a channel and brings back those whose linked
    // server channels now resolve to playable options.
    private suspend fun reconcileSuppressedMatches(value: FootballHomeUi): FootballHomeUi {
        if (suppressedNoChannelMatches.isEmpty()) return value
        val suppressedMatchIds = value.days
            .flatMap { it.matches }
            .map { it.match.id }
            .filter { it.isNotBlank() && it in suppressedNoChannelMatches }
            .distinct()
        if (suppressedMatchIds.isEmpty()) return value

        val token = runCatching { bearer() }.getOrNull() ?: return value
        val restored = suppressedMatchIds.mapNotNull { matchId ->
            val response = runCatching {
                withTimeout(2_500) { fastApi.footballMatchChannel(token, matchId, nowMs()) }
            }.getOrNull() ?: return@mapNotNull null
            if (!response.ok) return@mapNotNull null
            channelConfiguredCache[matchId] = TimedValue(response.channelConfigured, nowMs())
            if (!response.channelConfigured) return@mapNotNull null
            val serverChannels = response.channels.filter { it.id.isNotBlank() }.distinctBy { it.id }
            val resolved = serverChannels.mapNotNull { resolveServerChannel(it) }
            if (serverChannels.isEmpty() || resolved.isEmpty()) return@mapNotNull null
            restoreSuppressedMatch(matchId)
            Log.i("TorreViaFootballLink", "HOME_RESTORE_READY match=$matchId serverIds=${serverChannels.map { it.id }} resolvedIds=${resolved.map { it.channel.id }}")
            matchId to (serverChannels to resolved)
        }.toMap()
        if (restored.isEmpty()) return value
        return value.copy(days = value.days.map { day ->
            day.copy(matches = day.matches.map { item ->
                val resolved = restored[item.match.id] ?: return@map item
                item.copy(
                    item.match.copy(
                        channels = resolved.first,
                        channel = resolved.first.firstOrNull()
                    ),
                    resolved.second,
                    emptyList()
                )
            })
        })
    }

    private val channelConfiguredCache = ConcurrentHashMap<String, TimedValue<Boolean>>()
    private val suppressedNoChannelMatches: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    internal fun nowMs(): Long = System.currentTimeMillis()

    internal fun <T> TimedValue<T>?.fresh(ttlMs: Long): T? =
        this?.takeIf { nowMs() - it.savedAtMs <= ttlMs }?.value

    companion object

}
