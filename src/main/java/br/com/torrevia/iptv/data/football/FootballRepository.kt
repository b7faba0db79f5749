package br.com.torrevia.iptv.data.football

import android.content.SharedPreferences
import android.util.Log
import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.core.network.FootballJsonAdapterFactory
import br.com.torrevia.iptv.core.network.FootballSnapshotResponse
import br.com.torrevia.iptv.core.network.TorreViaApi
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

class FootballRepository(
    private val api: TorreViaApi,
    private val fastApi: TorreViaApi = api,
    private val catalog: CatalogRepository,
    private val prefs: SharedPreferences,
    private val bearerTokenProvider: () -> String?,
    private val cacheScopeProvider: () -> String = { bearerTokenProvider().orEmpty() }
) {

    @Volatile private var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null
    private val competitionsMutex = Mutex()

    companion object {
        private const val HOME_TTL_MS      = 15_000L
        private const val DAY_TTL_MS       = 45_000L
        // 5 * 60_000 = 300,000 ms, which is 5 minutes.
        private const val CALENDAR_TTL_MS  = 5 * 60_000L
        private const val SCHEDULE_TTL_MS  = 5 * 60_000L
        private const val STANDINGS_TTL_MS = 3 * 60_000L
        private const val DETAIL_TTL_MS    = 20_000L
        private const val SNAPSHOT_TTL_MS  = 30_000L
        private const val CHANNEL_LINK_TTL_MS = 60_000L
        // 6 * 60 * 60_000 = 21,600,000 ms, which is 6 hours.
        private const val COMPETITIONS_TTL_MS = 6 * 60 * 60_000L

        private const val KEY_CALENDAR_AT = "fs_calendar_at_v7_ptbr"
        private const val KEY_CALENDAR_JSON = "fs_calendar_json_v7_ptbr"
        private const val KEY_CALENDAR_KEY = "fs_calendar_key_v7_ptbr"
        private const val KEY_COMPETITIONS_AT = "fs_competitions_at_v7_ptbr"
        private const val KEY_COMPETITIONS_JSON = "fs_competitions_json_v7_ptbr"
        private const val KEY_DAY_AT = "fs_day_at_v12_channel_cache"
        private const val KEY_DAY_DATE = "fs_day_date_v12_channel_cache"
        private const val KEY_DAY_JSON = "fs_day_json_v12_channel_cache"
        private const val KEY_HOME_AT = "fs_home_at_v12_channel_cache"
        private const val KEY_HOME_JSON = "fs_home_json_v12_channel_cache"
        private const val KEY_SNAPSHOT_AT = "fs_snapshot_at_v11_fast_detail"
        private const val KEY_SNAPSHOT_JSON = "fs_snapshot_json_v11_fast_detail"
        private const val KEY_STANDINGS_AT = "fs_standings_at_v7_ptbr"
        private const val KEY_STANDINGS_COMPETITION = "fs_standings_competition_v7_ptbr"
        private const val KEY_STANDINGS_JSON = "fs_standings_json_v7_ptbr"
        private const val KEY_SUPPRESSED_NO_CHANNEL_IDS = "fs_suppressed_no_channel_v1"
    }

    // Moshi consults factories in the order they are added, so FootballJsonAdapterFactory wins
    // over the reflective fallback for any type it handles.
    private val moshi = Moshi.Builder().add(FootballJsonAdapterFactory()).add(KotlinJsonAdapterFactory()).build()
    private val homeAdapter         = moshi.adapter(FootballHomeUi::class.java)
    private val competitionsAdapter = moshi.adapter<List<FootballCompetitionDto>>(
        Types.newParameterizedType(List::class.java, FootballCompetitionDto::class.java)
    )
    private val dayAdapter         = moshi.adapter(FootballDayUi::class.java)
    private val calendarAdapter    = moshi.adapter(FootballCalendarUi::class.java)
    private val standingsAdapter   = moshi.adapter(FootballStandingsUi::class.java)
    private val snapshotAdapter    = moshi.adapter(FootballSnapshotResponse::class.java)

    @Volatile private var homeCache: TimedValue<FootballHomeUi>? = null
    @Volatile private var lastHomeAttempt = 0L

    private val homeMutex = Mutex()
    private val dayMutex = Mutex()
    private val calendarMutex = Mutex()
    private val scheduleMutex = Mutex()
    private val standingsMutex = Mutex()
    private val detailSummaryMutex = Mutex()
    private val detailLineupsMutex = Mutex()
    private val detailStatisticsMutex = Mutex()

    private val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    private val calendarCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val scheduleCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val standingsCache = ConcurrentHashMap<Int, TimedValue<FootballStandingsUi>>()
    private val detailCache = ConcurrentHashMap<String, TimedValue<FootballMatchDetailUi>>()
    @Volatile private var snapshotCache: TimedValue<FootballSnapshotResponse>? = null
    private val channelConfiguredCache = ConcurrentHashMap<String, TimedValue<Boolean>>()
    private val matchChannelTraceState = ConcurrentHashMap<String, String>()
    private val suppressedNoChannelMatches =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // Holds the hex digest of the current scope, never the raw scope.
    @Volatile private var cacheOwner = ""

    // Order matters. ensureOwner must run first, so the restores below read preferences that were
    // already wiped if the scope changed.
    init {
        ensureOwner()
        restoreSuppressedMatches()
        restorePersistentCache()
    }

    /**
     * Os caches pertencem a um escopo; só o hash SHA-256 do escopo é guardado.
     * Se o escopo mudar, limpa os caches em memória e em disco.
     */
    @Synchronized
    private fun ensureOwner() {
        // The default scope is the bearer token, or an empty string when there is none. The digest
        // is always 64 hex characters, so the first call never matches the initial empty owner and
        // always resets.
        val owner = MessageDigest.getInstance("SHA-256")
            .digest(cacheScopeProvider().toByteArray())
            .joinToString("") { "%02x".format(it) }
        if (cacheOwner == owner) return
        // Não carrega no-canal do servidor A na sessão do servidor B.
        suppressedNoChannelMatches.clear()
        invalidateFootballCache()
        val stored = prefs.getString("home_owner_v7", "")
        // Clears every key in this preferences file, including the suppressed ids and the stored
        // caches, before writing the new owner. It runs only when the stored owner differs, so a
        // process restart under the same scope keeps the data on disk.
        if (stored != owner) prefs.edit().clear().putString("home_owner_v7", owner).apply()
        cacheOwner = owner
        lastHomeAttempt = 0L
    }

    private fun restoreSuppressedMatches() {
        suppressedNoChannelMatches.clear()
        // Trims ids and drops blank ones, the same normalisation used by the suppress and restore
        // calls.
        suppressedNoChannelMatches += prefs.getStringSet(KEY_SUPPRESSED_NO_CHANNEL_IDS, emptySet())
            .orEmpty()
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    private fun persistSuppressedMatches() {
        // Writes a HashSet copy, so the stored value is a snapshot and not the live concurrent
        // set.
        prefs.edit().putStringSet(KEY_SUPPRESSED_NO_CHANNEL_IDS, HashSet(suppressedNoChannelMatches)).apply()
    }

    /** Esconde da Home uma partida sem canal e guarda o id. */
    private fun suppressNoChannelMatch(matchId: String) {
        val id = matchId.trim()
        // add returns false for an id already present, so a repeat skips the disk write and the
        // log.
        if (id.isBlank() || !suppressedNoChannelMatches.add(id)) return
        persistSuppressedMatches()
        Log.i("TorreViaFootballLink", "HOME_SUPPRESS match=$id")
    }

    /** Volta a mostrar na Home uma partida antes escondida. */
    private fun restoreSuppressedMatch(matchId: String) {
        val id = matchId.trim()
        // remove returns false for an id that is not present, so nothing is written.
        if (id.isBlank() || !suppressedNoChannelMatches.remove(id)) return
        persistSuppressedMatches()
        Log.i("TorreViaFootballLink", "HOME_RESTORE match=$id")
    }

    private fun filterSuppressedHome(value: FootballHomeUi): FootballHomeUi {
        if (suppressedNoChannelMatches.isEmpty()) return value
        // A day whose matches are all suppressed is kept, with an empty match list.
        val days = value.days.map { day ->
            val next = day.matches.filterNot { suppressedNoChannelMatches.contains(it.match.id) }
            day.copy(matches = next)
        }
        return value.copy(days = days)
    }

}
