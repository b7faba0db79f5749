package br.com.torrevia.iptv.data.football

import android.content.SharedPreferences
import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.core.network.FootballSnapshotResponse
import br.com.torrevia.iptv.core.network.TorreViaApi
import com.squareup.moshi.JsonAdapter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FootballRepository {
    private lateinit var api: TorreViaApi
    private lateinit var prefs: SharedPreferences

    private val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    private val calendarCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val scheduleCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val standingsCache = ConcurrentHashMap<Int, TimedValue<FootballStandingsUi>>()

    private lateinit var homeAdapter: JsonAdapter<FootballHomeUi>
    private lateinit var competitionsAdapter: JsonAdapter<List<FootballCompetitionDto>>
    private lateinit var dayAdapter: JsonAdapter<FootballDayUi>
    private lateinit var calendarAdapter: JsonAdapter<FootballCalendarUi>
    private lateinit var standingsAdapter: JsonAdapter<FootballStandingsUi>
    private lateinit var snapshotAdapter: JsonAdapter<FootballSnapshotResponse>

    @Volatile private var homeCache: TimedValue<FootballHomeUi>? = null
    @Volatile private var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null
    @Volatile private var snapshotCache: TimedValue<FootballSnapshotResponse>? = null

    /**
     * Serialization or prefs failures come back as a failed Result instead of throwing.
     */
    private fun persistSnapshot(value: FootballSnapshotResponse, now: Long): Result<Unit> = runCatching {
        prefs.edit()
            .putString("fs_snapshot_json_v11_fast_detail", snapshotAdapter.toJson(value))
            .putLong("fs_snapshot_at_v11_fast_detail", now)
            .apply()
    }

    suspend fun snapshot(forceRefresh: Boolean = false): Result<Unit> = withContext(Dispatchers.IO) {
        ensureOwner()
        // A snapshot younger than 30 s (30000 ms) is reused, so repeated calls within that window
        // make no network request unless forceRefresh is set.
        if (!forceRefresh && snapshotCache.fresh(30000L) != null) return@withContext Result.success(Unit)
        runCatching {
            val response = api.footballSnapshot(bearer())
            // A blank server message falls back to the fixed Portuguese text so the failure always
            // carries something readable.
            if (!response.ok) error(response.message.ifBlank { "Snapshot do Futebol indisponível." })
            val now = nowMs()
            // The in-memory cache is set before hydrating and persisting, so readers see the new
            // snapshot even if persisting fails; the persist Result is discarded and never fails
            // the refresh.
            snapshotCache = TimedValue(response, now)
            hydrateSnapshot(response, now)
            persistSnapshot(response, now)
            Unit
        }.recoverCatching { error ->
            if (error is CancellationException) throw error
            // A failed refresh still counts as success while older data can be shown
            if (snapshotCache?.value != null || homeCache?.value != null) Unit else throw error
        }
    }

    private fun persistHome(value: FootballHomeUi, now: Long): Result<Unit> = runCatching {
        prefs.edit()
            .putString("fs_home_json_v12_channel_cache", homeAdapter.toJson(value))
            .putLong("fs_home_at_v12_channel_cache", now)
            .apply()
    }

    private fun persistCompetitions(value: List<FootballCompetitionDto>, now: Long): Result<Unit> = runCatching {
        prefs.edit()
            .putString("fs_competitions_json_v7_ptbr", competitionsAdapter.toJson(value))
            .putLong("fs_competitions_at_v7_ptbr", now)
            .apply()
    }

    private fun persistDay(value: FootballDayUi, now: Long): Result<Unit> = runCatching {
        // The date is stored beside the JSON because only one day is kept; each write replaces the
        // previous day.
        prefs.edit()
            .putString("fs_day_date_v12_channel_cache", value.date)
            .putString("fs_day_json_v12_channel_cache", dayAdapter.toJson(value))
            .putLong("fs_day_at_v12_channel_cache", now)
            .apply()
    }

    private fun persistCalendar(value: FootballCalendarUi, now: Long): Result<Unit> = runCatching {
        // Same "competitionId|month" key format as the in-memory calendarCache, so id 5 and month
        // m give "5|m". Only the latest calendar is stored.
        val key = "${value.competitionId}|${value.month}"
        prefs.edit()
            .putString("fs_calendar_key_v7_ptbr", key)
            .putString("fs_calendar_json_v7_ptbr", calendarAdapter.toJson(value))
            .putLong("fs_calendar_at_v7_ptbr", now)
            .apply()
    }

    private fun persistStandings(value: FootballStandingsUi, now: Long): Result<Unit> = runCatching {
        prefs.edit()
            .putInt("fs_standings_competition_v7_ptbr", value.competitionId)
            .putString("fs_standings_json_v7_ptbr", standingsAdapter.toJson(value))
            .putLong("fs_standings_at_v7_ptbr", now)
            .apply()
    }

    fun cachedHome(): FootballHomeUi? {
        ensureOwner()
        return homeCache?.let { timed ->
            val base = filterSuppressedHome(FootballHomePolicy.current(timed.value))
            // Home older than 15 s is still shown, but marked loading so the caller can refresh.
            if (timed.fresh(15000L) == null) base.copy(loading = true) else base
        }
    }
    /**
     * No cached competitions yields an empty list, never null.
     */
    fun cachedCompetitions(): List<FootballCompetitionDto> { ensureOwner(); return competitionsCache?.value.orEmpty() }
    /**
     * These getters ignore age; the isXFresh checks use 15 s, 5 min and 3 min windows.
     */
    fun cachedDay(date: String): FootballDayUi? = dayCache[date]?.value
    fun cachedCalendar(competitionId: Int, month: String): FootballCalendarUi? = calendarCache["$competitionId|$month"]?.value
    fun cachedSchedule(month: String): FootballCalendarUi? = scheduleCache[month]?.value
    fun cachedStandings(competitionId: Int): FootballStandingsUi? = standingsCache[competitionId]?.value

    fun isHomeFresh(): Boolean { ensureOwner(); return homeCache.fresh(15000L) != null }
    fun isScheduleFresh(month: String): Boolean = scheduleCache[month].fresh(300000L) != null
    fun isCalendarFresh(competitionId: Int, month: String): Boolean = calendarCache["$competitionId|$month"].fresh(300000L) != null
    fun isStandingsFresh(competitionId: Int): Boolean = standingsCache[competitionId].fresh(180000L) != null

    companion object
}
