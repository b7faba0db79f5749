package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FootballRepository(private val api: TorreViaApi) {
    companion object {
        /**
         * Day results expire after 30 s, schedules, calendars and standings after 5 min, and
         * details and channel flags after 60 s.
         */
        private const val DAY_TTL_MS = 30_000L
        private const val LIST_TTL_MS = 5 * 60_000L
        private const val DETAIL_TTL_MS = 60_000L
        private const val CHANNEL_CONFIGURED_TTL_MS = 60_000L
    }

    private val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    private val scheduleCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val calendarCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val standingsCache = ConcurrentHashMap<String, TimedValue<FootballStandingsUi>>()
    private val detailCache = ConcurrentHashMap<String, TimedValue<FootballMatchDetailUi>>()
    private val channelConfiguredCache = ConcurrentHashMap<String, TimedValue<Boolean>>()

    suspend fun cachedMatchChannels(match: FootballMatchDto): List<FootballChannelOption> = withContext(Dispatchers.IO) {
        // If any channel fails to convert, the whole list becomes empty rather than partial.
        runCatching { match.channels.map { it.toChannelOption() } }.getOrDefault(emptyList())
    }

    private suspend fun isChannelConfigured(matchId: String, forceRefresh: Boolean = false): Boolean {
        // A blank id returns false without calling the API or touching the cache.
        if (matchId.isBlank()) return false
        if (!forceRefresh) {
            channelConfiguredCache[matchId].fresh(CHANNEL_CONFIGURED_TTL_MS)?.let { return it }
        }
        // On failure fall back to the last known value, or false if none.
        val configured = runCatching {
            val response = api.footballMatchChannel(bearer(), matchId, nowMs())
            response.ok && response.channelConfigured
        }.getOrElse {
            channelConfiguredCache[matchId]?.value ?: false
        }
        // A fallback value is stored with a new timestamp, so it is served as fresh for another 60
        // s.
        channelConfiguredCache[matchId] = TimedValue(configured, nowMs())
        return configured
    }

    private fun filterHomeByLinkedChannel(value: FootballHomeUi): FootballHomeUi {
        return value.copy(
            days = value.days.map { day ->
                day.copy(matches = day.matches.filter { it.match.channels.isNotEmpty() })
            }
        )
    }

    suspend fun day(date: String, forceRefresh: Boolean = false): Result<FootballDayUi> = withContext(Dispatchers.IO) {
        runCatching {
            // forceRefresh only skips the cache read; the new result still replaces the entry. A
            // failed fetch stores nothing, so the next call tries again.
            if (!forceRefresh) dayCache[date].fresh(DAY_TTL_MS)?.let { return@runCatching it }
            val response = api.footballDay(bearer(), date, 1, 100, nowMs())
            FootballDayUi(date, response.matches, response.publicChannelConfigured).also {
                dayCache[date] = TimedValue(it, nowMs())
            }
        }
    }

    suspend fun schedule(month: String, forceRefresh: Boolean = false): Result<FootballCalendarUi> = withContext(Dispatchers.IO) {
        runCatching {
            if (!forceRefresh) scheduleCache[month].fresh(LIST_TTL_MS)?.let { return@runCatching it }
            api.footballLeagueSchedule(bearer(), month, nowMs()).toCalendarUi().also {
                scheduleCache[month] = TimedValue(it, nowMs())
            }
        }
    }

    suspend fun calendar(competitionId: Int, month: String, forceRefresh: Boolean = false): Result<FootballCalendarUi> = withContext(Dispatchers.IO) {
        runCatching {
            // Competition and month together form the key, e.g. "12:2024-05", so each month of a
            // competition is cached on its own.
            val key = "$competitionId:$month"
            if (!forceRefresh) calendarCache[key].fresh(LIST_TTL_MS)?.let { return@runCatching it }
            api.footballCompetitionMonth(bearer(), competitionId, month, nowMs()).toCalendarUi().also {
                calendarCache[key] = TimedValue(it, nowMs())
            }
        }
    }

    suspend fun standings(competitionId: Int, forceRefresh: Boolean = false): Result<FootballStandingsUi> = withContext(Dispatchers.IO) {
        runCatching {
            val cacheKey = competitionId.toString()
            if (!forceRefresh) standingsCache[cacheKey].fresh(LIST_TTL_MS)?.let { return@runCatching it }
            api.footballCompetitionTable(bearer(), competitionId, nowMs()).toUi().also {
                standingsCache[cacheKey] = TimedValue(it, nowMs())
            }
        }
    }

    suspend fun detail(fixtureId: String, section: String = "details", forceRefresh: Boolean = false): Result<FootballMatchDetailUi> = withContext(Dispatchers.IO) {
        runCatching {
            if (!forceRefresh) detailCache[fixtureId].fresh(DETAIL_TTL_MS)?.let { return@runCatching it }
            // The cache key is the fixture id alone, so the stored entry is returned whatever
            // section is asked for.
            api.footballFixtureDetail(bearer(), fixtureId, section, nowMs()).toUi().also {
                detailCache[fixtureId] = TimedValue(it, nowMs())
            }
        }
    }

}
