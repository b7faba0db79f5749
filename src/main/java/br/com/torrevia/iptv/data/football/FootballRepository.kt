/*
 * Keeps football data for the app's screens (home, single days, monthly schedules, per-competition
 * calendars, standings, match details and channel links) and serves it first from memory, then
 * from SharedPreferences, then from the API. Every cache is tied to a SHA-256 hash of the cache
 * scope, and ensureOwner must run before cached data is read or written so that one scope never
 * sees another's data. A single snapshot request fills the competition, schedule, calendar and
 * standings caches at once through hydrateSnapshot. home layers the bootstrap call, a legacy
 * loader and the stale copy. It then resolves channels and drops matches that have no linked
 * channel. Freshness is judged per entry by TimedValue timestamps against fixed TTLs, and
 * suppressed match ids persist across launches.
 */
package br.com.torrevia.iptv.data.football

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Log
import br.com.torrevia.iptv.core.network.FootballCalendarResponse
import br.com.torrevia.iptv.core.network.FootballChannelDto
import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.core.network.FootballJsonAdapterFactory
import br.com.torrevia.iptv.core.network.FootballKnockoutRoundDto
import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.network.FootballSnapshotResponse
import br.com.torrevia.iptv.core.network.FootballStandingGroupDto
import br.com.torrevia.iptv.core.network.FootballStandingRowDto
import br.com.torrevia.iptv.core.network.FootballStandingsResponse
import br.com.torrevia.iptv.core.network.FootballTeamDto
import br.com.torrevia.iptv.core.network.TorreViaApi
import br.com.torrevia.iptv.core.performance.IsoTimestamp
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * fastApi defaults to api, so one client serves both paths unless a separate one is injected.
 * cacheScopeProvider defaults to the bearer token, which makes the cache owner change whenever the
 * token changes.
 */
class FootballRepository(
    internal val api: TorreViaApi,
    internal val fastApi: TorreViaApi = api,
    internal val catalog: CatalogRepository,
    internal val prefs: SharedPreferences,
    internal val bearerTokenProvider: () -> String?,
    internal val cacheScopeProvider: () -> String = { bearerTokenProvider().orEmpty() }
) {

    // Competitions live in a single nullable slot rather than a map. @Volatile lets a write made
    // on one dispatcher thread be seen by readers on others.
    @Volatile internal var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null
    // One mutex per resource kind keeps concurrent loads of the same kind from hitting the API
    // twice, while different kinds still load in parallel.
    internal val competitionsMutex = Mutex()

    companion object {
        // Freshness windows in milliseconds. For example, 5 * 60_000 is five minutes and 6 * 60 *
        // 60_000 is six hours. An entry counts as fresh while its age is at most the window.
        private const val HOME_TTL_MS      = 15_000L
        private const val DAY_TTL_MS       = 45_000L
        internal const val CALENDAR_TTL_MS = 5 * 60_000L
        private const val SCHEDULE_TTL_MS  = 5 * 60_000L
        private const val STANDINGS_TTL_MS = 3 * 60_000L
        private const val DETAIL_TTL_MS    = 20_000L
        private const val SNAPSHOT_TTL_MS  = 30_000L
        private const val CHANNEL_LINK_TTL_MS = 60_000L
        private const val COMPETITIONS_TTL_MS = 6 * 60 * 60_000L

        // SharedPreferences keys carry a version suffix, so data stored under an older key layout
        // is simply never read back.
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
        private const val KEY_DAY_KEY = "fs_day_date_v12_channel_cache"
        private const val KEY_STANDINGS_ID = "fs_standings_competition_v7_ptbr"
        private const val CHANNEL_CONFIGURED_TTL_MS = 60_000L
        private const val MATCH_CHANNEL_TIMEOUT_MS = 2_500L
    }

    // Moshi tries factories in the order they are added, so FootballJsonAdapterFactory gets the
    // first chance at each type before the reflective Kotlin factory.
    internal val moshi = Moshi.Builder().add(FootballJsonAdapterFactory()).add(KotlinJsonAdapterFactory()).build()
    internal val homeAdapter         = moshi.adapter(FootballHomeUi::class.java)
    // A plain List::class.java adapter would lose the element type to erasure. The parameterized
    // type tells Moshi to build FootballCompetitionDto elements.
    internal val competitionsAdapter = moshi.adapter<List<FootballCompetitionDto>>(
        Types.newParameterizedType(List::class.java, FootballCompetitionDto::class.java)
    )
    internal val dayAdapter         = moshi.adapter(FootballDayUi::class.java)
    internal val calendarAdapter    = moshi.adapter(FootballCalendarUi::class.java)
    internal val standingsAdapter   = moshi.adapter(FootballStandingsUi::class.java)
    internal val snapshotAdapter    = moshi.adapter(FootballSnapshotResponse::class.java)

    // The home payload together with the time it was cached. A null value means nothing is cached
    // for the current owner.
    @Volatile internal var homeCache: TimedValue<FootballHomeUi>? = null
    // Reset to zero whenever the cache owner changes.
    @Volatile internal var lastHomeAttempt = 0L

    internal val homeMutex = Mutex()
    internal val dayMutex = Mutex()
    internal val calendarMutex = Mutex()
    internal val scheduleMutex = Mutex()
    internal val standingsMutex = Mutex()
    internal val detailSummaryMutex = Mutex()
    internal val detailLineupsMutex = Mutex()
    internal val detailStatisticsMutex = Mutex()

    // Day entries are keyed by their date string. calendarCache is keyed by "competitionId|month",
    // scheduleCache by month alone, and standingsCache by competition id.
    internal val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    internal val calendarCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    internal val scheduleCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    internal val standingsCache = ConcurrentHashMap<Int, TimedValue<FootballStandingsUi>>()
    internal val detailCache = ConcurrentHashMap<String, TimedValue<FootballMatchDetailUi>>()
    // Only the most recent snapshot is kept. Its parts are spread into the other caches by
    // hydrateSnapshot.
    @Volatile internal var snapshotCache: TimedValue<FootballSnapshotResponse>? = null
    // Remembers per match id whether the server reports a channel as configured, so repeated
    // lookups within CHANNEL_CONFIGURED_TTL_MS skip the network.
    internal val channelConfiguredCache = ConcurrentHashMap<String, TimedValue<Boolean>>()
    // Holds the last logged outcome string per fixture, which matchChannels compares against to
    // log only when the outcome changes.
    internal val matchChannelTraceState = ConcurrentHashMap<String, String>()
    // A concurrent set of match ids hidden from the home because they had no channel. It is
    // mirrored to SharedPreferences by persistSuppressedMatches.
    internal val suppressedNoChannelMatches =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // Starts empty. A hex SHA-256 digest is never empty, so the first ensureOwner call always runs
    // the owner-switch branch.
    @Volatile internal var cacheOwner = ""

    init {
        // The order matters. ensureOwner runs first and wipes preferences written under a
        // different owner, so the two restore steps only load data stored for the current scope.
        ensureOwner()
        restoreSuppressedMatches()
        restorePersistentCache()
    }

    /**
     * Os caches pertencem a um escopo; só o hash SHA-256 do escopo é guardado.
     * Se o escopo mudar, limpa os caches em memória e em disco.
     */
    @Synchronized
    internal fun ensureOwner() {
        // The scope string is hashed and hex-encoded two characters per byte, which gives 64
        // characters. Only this digest is compared and stored.
        val owner = MessageDigest.getInstance("SHA-256")
            .digest(cacheScopeProvider().toByteArray())
            .joinToString("") { "%02x".format(it) }
        // When the scope is unchanged, this returns at once, which makes the call cheap enough to
        // run at the start of every public read.
        if (cacheOwner == owner) return
        // Não carrega no-canal do servidor A na sessão do servidor B.
        suppressedNoChannelMatches.clear()
        // This only clears the in-memory caches. Disk data is cleared below, and only when the
        // stored owner differs.
        invalidateFootballCache()
        val stored = prefs.getString("home_owner_v7", "")
        // clear() wipes every key in this preferences file, including persisted caches and
        // suppressed ids, before the new owner hash is written.
        if (stored != owner) prefs.edit().clear().putString("home_owner_v7", owner).apply()
        cacheOwner = owner
        lastHomeAttempt = 0L
    }

    // This replaces the in-memory set with the stored one. Entries are trimmed and blanks are
    // dropped, so a stored " 123 " becomes "123".
    internal fun restoreSuppressedMatches() {
        suppressedNoChannelMatches.clear()
        suppressedNoChannelMatches += prefs.getStringSet(KEY_SUPPRESSED_NO_CHANNEL_IDS, emptySet())
            .orEmpty()
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    internal fun persistSuppressedMatches() {
        // A HashSet copy is written because the live set keeps changing concurrently while the
        // editor holds the value.
        prefs.edit().putStringSet(KEY_SUPPRESSED_NO_CHANNEL_IDS, HashSet(suppressedNoChannelMatches)).apply()
    }

    /** Esconde da Home uma partida sem canal e guarda o id. */
    internal fun suppressNoChannelMatch(matchId: String) {
        // The id is trimmed so it matches ids stored by restoreSuppressedMatches.
        val id = matchId.trim()
        // add returns false for an id that is already present, so a duplicate call neither
        // rewrites preferences nor logs again.
        if (id.isBlank() || !suppressedNoChannelMatches.add(id)) return
        persistSuppressedMatches()
        Log.i("TorreViaFootballLink", "HOME_SUPPRESS match=$id")
    }

    /** Volta a mostrar na Home uma partida antes escondida. */
    internal fun restoreSuppressedMatch(matchId: String) {
        val id = matchId.trim()
        // Removing an id that was never suppressed returns early, without persisting or logging.
        if (id.isBlank() || !suppressedNoChannelMatches.remove(id)) return
        persistSuppressedMatches()
        Log.i("TorreViaFootballLink", "HOME_RESTORE match=$id")
    }

    internal fun filterSuppressedHome(value: FootballHomeUi): FootballHomeUi {
        // An empty set means there is nothing to hide, so the original object is returned without
        // copying. Days whose matches are all hidden stay in the list with no matches.
        if (suppressedNoChannelMatches.isEmpty()) return value
        val days = value.days.map { day ->
            val next = day.matches.filterNot { suppressedNoChannelMatches.contains(it.match.id) }
            day.copy(matches = next)
        }
        return value.copy(days = days)
    }

    // Re-checks matches hidden for lacking a channel and brings back those whose linked
    // server channels now resolve to playable options.
    internal suspend fun reconcileSuppressedMatches(value: FootballHomeUi): FootballHomeUi {
        // Only ids that are both suppressed and present in this home payload are checked, and
        // distinct() keeps a match listed on two days from being queried twice.
        if (suppressedNoChannelMatches.isEmpty()) return value
        val suppressedMatchIds = value.days
            .flatMap { it.matches }
            .map { it.match.id }
            .filter { it.isNotBlank() && it in suppressedNoChannelMatches }
            .distinct()
        if (suppressedMatchIds.isEmpty()) return value

        // Without a token nothing can be checked, so the home is returned unchanged rather than
        // failing.
        val token = runCatching { bearer() }.getOrNull() ?: return value
        val restored = suppressedMatchIds.mapNotNull { matchId ->
            val response = runCatching {
                // Each suppressed match gets at most 2.5 s. A timeout or error only skips that
                // match, and the ids are checked one after another, not in parallel.
                withTimeout(2_500) { fastApi.footballMatchChannel(token, matchId, nowMs()) }
            }.getOrNull() ?: return@mapNotNull null
            if (!response.ok) return@mapNotNull null
            // The configured flag is cached even when the match turns out not to be restorable, so
            // isChannelConfigured can reuse it.
            channelConfiguredCache[matchId] = TimedValue(response.channelConfigured, nowMs())
            if (!response.channelConfigured) return@mapNotNull null
            // Server channels with blank ids are dropped and duplicates collapse to the first per
            // id before each one is resolved against the catalog.
            val serverChannels = response.channels.filter { it.id.isNotBlank() }.distinctBy { it.id }
            val resolved = serverChannels.mapNotNull { resolveServerChannel(it) }
            // A match is restored only when at least one server channel resolves to a playable
            // catalog entry. Configured but unresolved matches stay hidden.
            if (serverChannels.isEmpty() || resolved.isEmpty()) return@mapNotNull null
            // This removes the id from the persisted set, so later filterSuppressedHome calls stop
            // hiding it.
            restoreSuppressedMatch(matchId)
            Log.i("TorreViaFootballLink", "HOME_RESTORE_READY match=$matchId serverIds=${serverChannels.map { it.id }} resolvedIds=${resolved.map { it.channel.id }}")
            matchId to (serverChannels to resolved)
        }.toMap()
        if (restored.isEmpty()) return value
        // Only restored matches are rebuilt. Every other item is returned as it is.
        return value.copy(days = value.days.map { day ->
            day.copy(matches = day.matches.map { item ->
                val resolved = restored[item.match.id] ?: return@map item
                // The first server channel becomes the primary channel. The resolved options
                // replace any previous ones, and the third argument starts empty.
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


    // All freshness checks and savedAt stamps go through this single clock.
    internal fun nowMs(): Long = System.currentTimeMillis()

    // This yields the value only while its age is within ttlMs. Example: saved at 1_000 with a
    // 15_000 TTL, it is still fresh at 16_000 (age 15_000) but returns null at 16_001.
    internal fun <T> TimedValue<T>?.fresh(ttlMs: Long): T? =
        this?.takeIf { nowMs() - it.savedAtMs <= ttlMs }?.value

    // @JvmName gives this overload a separate JVM name so it can sit beside the extension function
    // with the same name.
    @JvmName("freshOf")
    internal fun <T> fresh(value: TimedValue<T>?, ttlMs: Long): T? = value.fresh(ttlMs)

    internal fun bearer(): String {
        // A null or blank token throws, and callers catch this and treat it as an expired session.
        val raw = bearerTokenProvider()?.trim().orEmpty()
        if (raw.isBlank()) error("Sessão expirada. Faça login novamente.")
        // The "Bearer " check ignores case, so "bearer abc" is kept as it is, while "abc" becomes
        // "Bearer abc".
        return if (raw.startsWith("Bearer ", true)) raw else "Bearer $raw"
    }

    internal fun restorePersistentCache() {
        // Each block has its own runCatching, so a corrupt or outdated JSON entry for one cache
        // does not stop the others from loading. Restored entries keep their original timestamps,
        // so old data comes back already stale.
        runCatching {
            val json = prefs.getString(KEY_SNAPSHOT_JSON, null)?.takeIf { it.isNotBlank() } ?: return@runCatching
            val value = snapshotAdapter.fromJson(json) ?: return@runCatching
            val savedAt = prefs.getLong(KEY_SNAPSHOT_AT, 0L)
            snapshotCache = TimedValue(value, savedAt)
            // The snapshot is restored first, and the later home, competitions, day, calendar and
            // standings entries then overwrite whatever hydrateSnapshot derived from it.
            hydrateSnapshot(value, savedAt)
        }

        runCatching {
            val json = prefs.getString(KEY_HOME_JSON, null)?.takeIf { it.isNotBlank() } ?: return@runCatching
            val value = homeAdapter.fromJson(json) ?: return@runCatching
            homeCache = TimedValue(value, prefs.getLong(KEY_HOME_AT, 0L))
        }
        runCatching {
            val json = prefs.getString(KEY_COMPETITIONS_JSON, null)?.takeIf { it.isNotBlank() } ?: return@runCatching
            val value = competitionsAdapter.fromJson(json) ?: return@runCatching
            competitionsCache = TimedValue(value, prefs.getLong(KEY_COMPETITIONS_AT, 0L))
        }
        runCatching {
            // The day key is the date string that persistDay writes. Only the last persisted day
            // survives a restart.
            val key = prefs.getString(KEY_DAY_KEY, null)?.takeIf { it.isNotBlank() } ?: return@runCatching
            val json = prefs.getString(KEY_DAY_JSON, null)?.takeIf { it.isNotBlank() } ?: return@runCatching
            val value = dayAdapter.fromJson(json) ?: return@runCatching
            dayCache[key] = TimedValue(value, prefs.getLong(KEY_DAY_AT, 0L))
        }
        runCatching {
            val key = prefs.getString(KEY_CALENDAR_KEY, null)?.takeIf { it.isNotBlank() } ?: return@runCatching
            val json = prefs.getString(KEY_CALENDAR_JSON, null)?.takeIf { it.isNotBlank() } ?: return@runCatching
            val value = calendarAdapter.fromJson(json) ?: return@runCatching
            val timed = TimedValue(value, prefs.getLong(KEY_CALENDAR_AT, 0L))
            // A competitionId of 0 marks an all-games schedule, which belongs in scheduleCache
            // under its month. Any other id goes back into calendarCache under the stored
            // "id|month" key.
            if (value.competitionId == 0) scheduleCache[value.month] = timed else calendarCache[key] = timed
        }
        runCatching {
            val id = prefs.getInt(KEY_STANDINGS_ID, 0)
            val json = prefs.getString(KEY_STANDINGS_JSON, null).orEmpty()
            // Competition ids of 0 or below are never written by hydrateSnapshot, so an id of 0
            // here means nothing was stored.
            if (id <= 0 || json.isBlank()) return@runCatching
            val value = standingsAdapter.fromJson(json) ?: return@runCatching
            standingsCache[id] = TimedValue(value, prefs.getLong(KEY_STANDINGS_AT, 0L))
        }
    }

    // --------------------------- helpers ---------------------------

    internal fun mapMatchesInstant(raw: List<FootballMatchDto>): List<FootballMatchUi> {
        // The first occurrence of each id wins. Matches without a parseable kickoff sort last, and
        // ties are ordered by id. No channels are resolved, so this stays synchronous and cheap.
        return raw
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
            .filterNot(::isSecondaryMatch)
            .sortedWith(compareBy<FootballMatchDto> { kickoffMillis(it) }.thenBy { it.id })
            .map { match ->
                FootballMatchUi(
                    match = localizeMatch(match),
                    channels = emptyList(),
                    missingBroadcasts = emptyList()
                )
            }
    }

    internal fun hydrateSnapshot(snapshot: FootballSnapshotResponse, savedAt: Long) {
        // Country names are localized before sorting, so the order follows the displayed country
        // and then the label.
        val competitions = snapshot.competitions
            .map { it.copy(country = FootballPtBr.countryName(it.country)) }
            .sortedWith(compareBy({ it.country }, { it.label }))
        // An empty competition list in the snapshot leaves the cached list untouched.
        if (competitions.isNotEmpty()) {
            competitionsCache = TimedValue(competitions, savedAt)
        }

        // Schedules are collected by month. Entries from snapshot.schedules are added after the
        // single schedule field, so they overwrite it for the same month.
        val schedulePayloads = mutableMapOf<String, FootballCalendarResponse>()
        snapshot.schedule.takeIf { it.ok && it.month.isNotBlank() }?.let { schedulePayloads[it.month] = it }
        // Responses that are not ok or have a blank month are ignored.
        snapshot.schedules.values.filter { it.ok && it.month.isNotBlank() }.forEach { schedulePayloads[it.month] = it }

        // Each month yields one all-games calendar (competitionId 0) plus one calendar per known
        // competition, all built from the same mapped match list.
        schedulePayloads.values.forEach { response ->
            val instantMatches = mapMatchesInstant(response.matches)
            val allKey = response.month
            val previousAll = scheduleCache[allKey]?.value
            val allUi = FootballCalendarUi(
                competitionId = 0,
                competitionLabel = response.competitionLabel.ifBlank { "Todos os jogos" },
                month = response.month,
                matches = instantMatches,
                generatedAt = response.generatedAt
            )
            // Do not let an empty mapped result replace a cached calendar that still has matches.
            if (instantMatches.isNotEmpty() || previousAll?.matches.isNullOrEmpty()) {
                scheduleCache[allKey] = TimedValue(allUi, savedAt)
            }

            // Example: league 71 in month "2024-05" is stored under "71|2024-05" and holds only
            // matches whose league id is 71.
            competitions.forEach { league ->
                val scopedKey = "${league.id}|${response.month}"
                val scopedMatches = instantMatches.filter { it.match.league.id == league.id }
                val scopedUi = FootballCalendarUi(
                    competitionId = league.id,
                    competitionLabel = league.label,
                    month = response.month,
                    matches = scopedMatches,
                    generatedAt = response.generatedAt
                )
                val previousScoped = calendarCache[scopedKey]?.value
                // The same guard as above applies per league. An existing scoped calendar with
                // matches is only replaced by a non-empty one.
                if (scopedMatches.isNotEmpty() || previousScoped?.matches.isNullOrEmpty()) {
                    calendarCache[scopedKey] = TimedValue(scopedUi, savedAt)
                }
            }
        }

        // These explicit per-competition calendars are written after the derived ones and without
        // the empty-result guard, so they always replace what the schedule step produced.
        snapshot.calendars.values.forEach { response ->
            if (response.competitionId > 0 && response.month.isNotBlank()) {
                calendarCache["${response.competitionId}|${response.month}"] = TimedValue(
                    FootballCalendarUi(
                        competitionId = response.competitionId,
                        competitionLabel = response.competitionLabel,
                        month = response.month,
                        matches = mapMatchesInstant(response.matches),
                        generatedAt = response.generatedAt
                    ),
                    savedAt
                )
            }
        }

        // Standings are stored per competition id. Team names and logos in group rows and in
        // knockout matches are localized the same way as match lists.
        snapshot.standings.values.forEach { response ->
            if (response.competitionId > 0) {
                standingsCache[response.competitionId] = TimedValue(
                    FootballStandingsUi(
                        competitionId = response.competitionId,
                        competitionLabel = response.competitionLabel,
                        season = response.season,
                        logo = response.logo,
                        available = response.available,
                        groups = response.groups.map { group ->
                            group.copy(rows = group.rows.map { row -> row.copy(team = localizeTeam(row.team)) })
                        },
                        knockout = response.knockout.map { round -> round.copy(matches = round.matches.map(::localizeMatch)) },
                        currentStage = response.currentStage,
                        format = response.format,
                        message = response.message
                    ),
                    savedAt
                )
            }
        }
    }

    // Failures such as serialization errors come back as a Result instead of throwing, and callers
    // here ignore it, so a failed write never fails a load.
    internal fun persistSnapshot(value: FootballSnapshotResponse, now: Long): Result<Unit> = runCatching {
        prefs.edit()
            .putString("fs_snapshot_json_v11_fast_detail", snapshotAdapter.toJson(value))
            .putLong("fs_snapshot_at_v11_fast_detail", now)
            .apply()
    }

    // The work runs on the IO dispatcher. The snapshot carries no UI model of its own and is only
    // used to fill the other caches, so success is returned as Unit.
    suspend fun snapshot(forceRefresh: Boolean = false): Result<Unit> = withContext(Dispatchers.IO) {
        ensureOwner()
        // 30000L is the 30 s snapshot window. A fresh snapshot makes this call return without a
        // request.
        if (!forceRefresh && snapshotCache.fresh(30000L) != null) return@withContext Result.success(Unit)
        runCatching {
            val response = api.footballSnapshot(bearer())
            // A response that is not ok is turned into an exception carrying the server message,
            // or a default text when the message is blank.
            if (!response.ok) error(response.message.ifBlank { "Snapshot do Futebol indisponível." })
            val now = nowMs()
            snapshotCache = TimedValue(response, now)
            hydrateSnapshot(response, now)
            // Memory is updated before disk, so readers see the new data even if the preferences
            // write fails.
            persistSnapshot(response, now)
            Unit
        }.recoverCatching { error ->
            if (error is CancellationException) throw error
            // A failed refresh still counts as success while older data can be shown
            if (snapshotCache?.value != null || homeCache?.value != null) Unit else throw error
        }
    }

    // The timestamp written here is the one restorePersistentCache reads back to judge the
    // freshness of the home.
    internal fun persistHome(value: FootballHomeUi, now: Long): Result<Unit> = runCatching {
        prefs.edit()
            .putString("fs_home_json_v12_channel_cache", homeAdapter.toJson(value))
            .putLong("fs_home_at_v12_channel_cache", now)
            .apply()
    }

    internal fun persistCompetitions(value: List<FootballCompetitionDto>, now: Long): Result<Unit> = runCatching {
        prefs.edit()
            .putString("fs_competitions_json_v7_ptbr", competitionsAdapter.toJson(value))
            .putLong("fs_competitions_at_v7_ptbr", now)
            .apply()
    }

    // The date is stored separately so that restore can rebuild the dayCache key without parsing
    // the JSON.
    internal fun persistDay(value: FootballDayUi, now: Long): Result<Unit> = runCatching {
        prefs.edit()
            .putString("fs_day_date_v12_channel_cache", value.date)
            .putString("fs_day_json_v12_channel_cache", dayAdapter.toJson(value))
            .putLong("fs_day_at_v12_channel_cache", now)
            .apply()
    }

    // Only one calendar is kept on disk. Each call overwrites the previous key and payload.
    internal fun persistCalendar(value: FootballCalendarUi, now: Long): Result<Unit> = runCatching {
        val key = "${value.competitionId}|${value.month}"
        prefs.edit()
            .putString("fs_calendar_key_v7_ptbr", key)
            .putString("fs_calendar_json_v7_ptbr", calendarAdapter.toJson(value))
            .putLong("fs_calendar_at_v7_ptbr", now)
            .apply()
    }

    // Standings follow the same single-slot rule: the last competition written replaces any
    // earlier one.
    internal fun persistStandings(value: FootballStandingsUi, now: Long): Result<Unit> = runCatching {
        prefs.edit()
            .putInt("fs_standings_competition_v7_ptbr", value.competitionId)
            .putString("fs_standings_json_v7_ptbr", standingsAdapter.toJson(value))
            .putLong("fs_standings_at_v7_ptbr", now)
            .apply()
    }

    // Unlike home(), this never hits the network. It returns null when nothing is cached and
    // otherwise always returns a value, fresh or flagged stale.
    fun cachedHome(): FootballHomeUi? {
        ensureOwner()
        return homeCache?.let { timed ->
            val base = filterSuppressedHome(FootballHomePolicy.current(timed.value))
            // Home older than 15 s is still shown, but marked stale so the caller can refresh.
            if (timed.fresh(15000L) == null) base.copy(stale = true) else base
        }
    }
    // These lookups return whatever is cached, regardless of age. The matching is*Fresh methods
    // report the age separately.
    fun cachedCompetitions(): List<FootballCompetitionDto> { ensureOwner(); return competitionsCache?.value.orEmpty() }
    fun cachedDay(date: String): FootballDayUi? = dayCache[date]?.value
    fun cachedCalendar(competitionId: Int, month: String): FootballCalendarUi? = calendarCache["$competitionId|$month"]?.value
    fun cachedSchedule(month: String): FootballCalendarUi? = scheduleCache[month]?.value
    fun cachedStandings(competitionId: Int): FootballStandingsUi? = standingsCache[competitionId]?.value

    // The literals match the TTL constants: 15 s for the home, 300000 (five minutes) for schedules
    // and calendars, and 180000 (three minutes) for standings.
    fun isHomeFresh(): Boolean { ensureOwner(); return homeCache.fresh(15000L) != null }
    fun isScheduleFresh(month: String): Boolean = scheduleCache[month].fresh(300000L) != null
    fun isCalendarFresh(competitionId: Int, month: String): Boolean = calendarCache["$competitionId|$month"].fresh(300000L) != null
    fun isStandingsFresh(competitionId: Int): Boolean = standingsCache[competitionId].fresh(180000L) != null

    // Decoded poster bitmaps are held in a plain map together with a deque of keys, and a
    // dedicated mutex sits beside them.
    internal val posterCacheMutex = Mutex()
    internal val posterCache = mutableMapOf<String, Bitmap?>()
    internal val posterCacheOrder = ArrayDeque<String>()

    suspend fun prewarm() = coroutineScope {
        // The home is forced to refresh and finishes before any other work starts. The month and
        // snapshot loads then run concurrently.
        home(forceRefresh = true)
        val currentMonth = footballCurrentMonthIso()
        // For each month the schedule is loaded first and the calendar with competitionId 0 after
        // it, in sequence inside one async block.
        val currentScheduleWork = async {
            schedule(currentMonth)
            calendar(competitionId = 0, month = currentMonth, forceRefresh = false)
        }
        val snapWork = async {
            snapshot()
        }
        // The current month is excluded because currentScheduleWork already covers it.
        val otherMonthWork = footballMonthWindow()
            .filter { it != currentMonth }
            .map { monthIso ->
                async {
                    schedule(monthIso)
                    calendar(competitionId = 0, month = monthIso, forceRefresh = false)
                }
            }
        // Every job is awaited, so prewarm returns only after all loads have finished. Loads that
        // report failure through a Result do not cancel their siblings.
        currentScheduleWork.await()
        snapWork.await()
        otherMonthWork.forEach { it.await() }
        Unit
    }

    // Months from one before to three after the current one, formatted as yyyy-MM.
    internal fun footballMonthWindow(): List<String> {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        val formatter = SimpleDateFormat("yyyy-MM", Locale.US)
        // When the current month is March, this yields February, March, April, May and June in
        // yyyy-MM form. It uses the device's default time zone.
        return listOf(-1, 0, 1, 2, 3).map { offset ->
            Calendar.getInstance().apply {
                set(Calendar.DAY_OF_MONTH, 1)
                add(Calendar.MONTH, offset)
            }.let { formatter.format(it.time) }
        }.distinct()
    }

    // Builds a detail view straight from a list row, with empty events, lineups and statistics, so
    // a screen can draw something before the full detail loads. A null league id maps to
    // competitionId 0.
    fun instantDetail(row: FootballMatchUi): FootballMatchDetailUi =
        FootballMatchDetailUi(
            competitionId = row.match.league.id ?: 0,
            match = row,
            events = emptyList(),
            lineups = emptyList(),
            statistics = emptyList(),
            message = "",
        )

    // The default is the first cached competition, or 0 when none is cached. With 0 only the
    // schedule is considered, because calendar and standings need a positive id.
    suspend fun prewarmSecondary(competitionId: Int = cachedCompetitions().firstOrNull()?.id ?: 0) {
        val currentMonth = footballCurrentMonthIso()
        val scheduleReady = isScheduleFresh(currentMonth)
        val calendarReady = competitionId <= 0 || isCalendarFresh(competitionId, currentMonth)
        val standingsReady = competitionId <= 0 || isStandingsFresh(competitionId)
        // When everything is fresh, this returns without opening a scope or starting any request.
        if (scheduleReady && calendarReady && standingsReady) return
        // coroutineScope waits for every async started inside it, so the method returns only after
        // the stale pieces have been reloaded.
        coroutineScope {
            if (!scheduleReady) {
                async { schedule(currentMonth) }
            }
            if (competitionId > 0 && !calendarReady) {
                async {
                    calendar(
                        competitionId = competitionId,
                        month = currentMonth,
                        forceRefresh = false,
                    )
                }
            }
            if (competitionId > 0 && !standingsReady) {
                async {
                    standings(
                        competitionId = competitionId,
                    )
                }
            }
            Unit
        }
    }

    // This delegates to loadCompetitions.
    suspend fun competitions(forceRefresh: Boolean = false): Result<List<FootballCompetitionDto>> = loadCompetitions(forceRefresh)

    // Serves the cached home while it is fresh; otherwise loads the bootstrap, falls back to the
    // legacy home or the stale copy, and caches the result for the owner that requested it.
    suspend fun home(forceRefresh: Boolean = false): Result<FootballHomeUi> =
        withContext(Dispatchers.IO) {
            // The owner is checked before the cache is read, so a scope change discards the old
            // home before it can be served.
            ensureOwner()
            if (!forceRefresh) homeCache.fresh(15_000L)?.let {
                return@withContext Result.success(filterSuppressedHome(FootballHomePolicy.current(it)))
            }
            homeMutex.withLock {
                // Checked a second time under the lock, so callers queued behind the first loader
                // receive its freshly cached result instead of fetching again.
                if (!forceRefresh) homeCache.fresh(15_000L)?.let {
                    return@withContext Result.success(filterSuppressedHome(FootballHomePolicy.current(it)))
                }
                // The previous home is captured before loading, for use as a fallback. The owner
                // is captured to detect a scope change while the request is in flight.
                val stale = homeCache?.value
                val ownerAtRequest = cacheOwner

                // A missing token returns the old home flagged stale when there is one, and fails
                // otherwise.
                val token = runCatching { bearer() }.getOrElse {
                    return@withContext stale?.let { s -> Result.success(s.copy(stale = true)) }
                        ?: Result.failure(it)
                }

                // Fallback chain: the bootstrap first, then the legacy loader when the bootstrap
                // throws, then the stale copy. Each step only runs if the previous one failed.
                var result = runCatching {
                    val response = fastApi!!.footballBootstrap(token)
                    if (!response.ok) error(response.message.ifBlank { "Bootstrap do Futebol indisponível." })
                    // FootballHomePolicy.validate runs before the UI model is built.
                    FootballHomePolicy.validate(response)
                    val ui = FootballHomeUi(
                        days = response.days.map {
                            // Channels are resolved here for every match, and days are ordered by
                            // their date string.
                            FootballDayUi(it.date, mapMatches(it.matches, resolveChannels = true))
                        }.sortedBy(FootballDayUi::date),
                        generatedAt = response.generatedAt,
                        stale = response.stale
                    )
                    // The bootstrap may also carry competitions. They are localized, sorted and
                    // stored with a new timestamp, but only when the list is non-empty.
                    if (response.competitions.isNotEmpty()) {
                        val loadedAt = nowMs()
                        competitionsCache = TimedValue(
                            response.competitions.map { c ->
                                c.copy(country = FootballPtBr.countryName(c.country))
                            }.sortedWith(compareBy({ it.country }, { it.label })),
                            loadedAt
                        )
                        persistCompetitions(competitionsCache!!.value, loadedAt)
                    }
                    ui
                }.recoverCatching {
                    // The legacy loader receives this repository and the token and runs inside a
                    // child scope of its own.
                    coroutineScope { LegacyHomeLoader(this@FootballRepository, token).load(this) }
                }.recoverCatching {
                    // Cancellation is rethrown, so a cancelled caller is not answered with stale
                    // data.
                    if (it is CancellationException) throw it
                    stale?.copy(stale = true) ?: throw it
                }.mapCatching {
                    // Reconciling comes first so that restored matches get their channel list
                    // before filterHomeByLinkedChannel drops every match whose list is empty.
                    // Suppressed ids are filtered last.
                    filterSuppressedHome(filterHomeByLinkedChannel(reconcileSuppressedMatches(it)))
                }
                // Only successful results are cached. A failure is returned without touching
                // homeCache.
                result.onSuccess { ui ->
                    ensureOwner()
                    // If the scope changed during the load, the result is still returned but not
                    // cached, so it never lands under another owner.
                    if (ownerAtRequest == cacheOwner) {
                        val loadedAt = nowMs()
                        homeCache = TimedValue(ui, loadedAt)
                        persistHome(ui, loadedAt)
                        // Each home day also refreshes dayCache with the same timestamp, so later
                        // day() calls for those dates can be answered from memory.
                        ui.days.forEach { dayCache[it.date] = TimedValue(it, loadedAt) }
                    }
                }
                result
            }
        }

    suspend fun cachedMatchChannels(match: FootballMatchDto): List<FootballChannelOption> = withContext(Dispatchers.IO) {
        // If any channel fails to resolve, the whole list becomes empty rather than partial.
        runCatching { CachedMatchChannelsLoader(match, this@FootballRepository)(this) }.getOrDefault(emptyList())
    }

    // Blank ids are always reported as not configured, without any request.
    internal suspend fun isChannelConfigured(matchId: String, forceRefresh: Boolean = false): Boolean {
        if (matchId.isBlank()) return false
        if (!forceRefresh) {
            channelConfiguredCache[matchId].fresh(CHANNEL_CONFIGURED_TTL_MS)?.let { return it }
        }
        // On failure fall back to the last known value, or false if none.
        val configured = runCatching {
            // The match is configured only when the response is ok and the server says it is
            // configured.
            val response = api.footballMatchChannel(bearer(), matchId, nowMs())
            response.ok && response.channelConfigured
        }.getOrElse {
            channelConfiguredCache[matchId]?.value ?: false
        }
        // Fallback values are stored with a new timestamp too, so after a failed request the next
        // 60 s reuse that answer instead of retrying.
        channelConfiguredCache[matchId] = TimedValue(configured, nowMs())
        return configured
    }

    // The filter keeps matches whose server channel list is non-empty, whether or not those
    // channels resolved to catalog entries. Days left without matches stay in the list.
    internal fun filterHomeByLinkedChannel(value: FootballHomeUi): FootballHomeUi {
        return value.copy(
            days = value.days.map { day ->
                day.copy(matches = day.matches.filter { it.match.channels.isNotEmpty() })
            }
        )
    }

    // These entry points delegate to the loader helpers, passing the key and the forceRefresh flag
    // through.
    suspend fun day(date: String, forceRefresh: Boolean = false): Result<FootballDayUi> = loadDay(forceRefresh, date)

    suspend fun schedule(month: String, forceRefresh: Boolean = false): Result<FootballCalendarUi> = loadSchedule(forceRefresh, month)

    // The calendar is loaded by CalendarLoader inside a child coroutine scope.
    suspend fun calendar(competitionId: Int, month: String, forceRefresh: Boolean = false): Result<FootballCalendarUi> =
        coroutineScope { CalendarLoader(competitionId, month, forceRefresh, this@FootballRepository)(this) }

    suspend fun standings(competitionId: Int, forceRefresh: Boolean = false): Result<FootballStandingsUi> = loadStandings(forceRefresh, competitionId)

    // The section selects which part of the detail is loaded. It defaults to "details".
    suspend fun detail(fixtureId: String, section: String = "details", forceRefresh: Boolean = false): Result<FootballMatchDetailUi> =
        FootballDetailLoader(section, fixtureId, forceRefresh, this)()

    // The lookup runs on the IO dispatcher, and every failure, including the timeout, comes back
    // as a failed Result instead of throwing.
    suspend fun matchChannels(fixtureId: String): Result<FootballChannelLinkUi> = withContext(Dispatchers.IO) {
        val startedAt = nowMs()
        runCatching {
            // The fetch is limited to MATCH_CHANNEL_TIMEOUT_MS (2.5 s). When it expires, the
            // timeout exception is caught by the surrounding runCatching.
            val response = withTimeout(MATCH_CHANNEL_TIMEOUT_MS) {
                FixtureChannelsFetcher(this@FootballRepository, fixtureId).fetch()
            }
            if (!response.ok) {
                throw IllegalStateException(response.message.takeIf { it.isNotBlank() } ?: "Não foi possível consultar o canal da partida.")
            }
            // The configured flag is cached before the channels are resolved, so
            // isChannelConfigured benefits even if resolution yields nothing.
            channelConfiguredCache[fixtureId] = TimedValue(response.channelConfigured, nowMs())
            // The ids reported by the server are trimmed, blanks are removed and duplicates
            // collapse, so the caller sees exactly which ids the server linked, resolved or not.
            val serverChannelIds = response.channels
                .map { it.id.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            // A match that is not configured gets no options, even if the server listed channels.
            val channels = if (!response.channelConfigured) {
                emptyList()
            } else {
                // Each distinct server channel is resolved against the catalog, and those that
                // fail the checks in resolveServerChannel are dropped.
                response.channels
                    .distinctBy { it.id }
                    .mapNotNull { serverChannel ->
                        resolveServerChannel(serverChannel)
                    }
            }
            val resolvedChannelIds = channels.map { it.channel.id }
            // Log only when the outcome for this match differs from the previous one.
            val traceState = "OK|${response.channelConfigured}|${serverChannelIds.joinToString(",")}|${resolvedChannelIds.joinToString(",")}"
            // put returns the previous state. Example: two calls with the same configured flag and
            // ids log once, and the line is logged again only after the ids change.
            if (matchChannelTraceState.put(fixtureId, traceState) != traceState) {
                val elapsedMs = nowMs() - startedAt
                Log.i(
                    "TorreViaFootballLink",
                    "MATCH_CHANNEL_CHANGE match=$fixtureId ms=$elapsedMs configured=${response.channelConfigured} serverIds=$serverChannelIds resolvedIds=$resolvedChannelIds",
                )
            }
            // Configured means the server has a link. The channel list holds only the playable
            // catalog entries, so it can be empty while configured is true.
            FootballChannelLinkUi(
                configured = response.channelConfigured,
                channels = channels,
                serverChannelIds = serverChannelIds,
            )
        }.onFailure { error ->
            val traceState = "FAIL|${error.javaClass.simpleName}|${error.message.orEmpty()}"
            // Failures use the same change-only rule, keyed by exception type and message.
            if (matchChannelTraceState.put(fixtureId, traceState) != traceState) {
                Log.e("TorreViaFootballLink", "MATCH_CHANNEL_FAIL match=$fixtureId ms=${nowMs() - startedAt} ${error.javaClass.simpleName}: ${error.message}", error)
            }
        }
    }

    // Removing a match also suppresses it persistently, so later home loads keep it hidden. A
    // blank id changes nothing and just returns the current cached home.
    fun removeMatchFromHomeCache(matchId: String): FootballHomeUi? {
        ensureOwner()
        if (matchId.isBlank()) return cachedHome()
        // Suppression is recorded even when no home is cached, in which case null is returned.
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
        // When the match was not in the cache, nothing is rewritten and the cached home is
        // returned through the usual policy and suppression filters.
        if (!changed) return filterSuppressedHome(FootballHomePolicy.current(cached.value))
        // The original savedAtMs is kept, so removing a match does not make the home look fresher
        // than it is.
        homeCache = TimedValue(updatedHome, cached.savedAtMs)
        persistHome(updatedHome, cached.savedAtMs)
        // Only dates already in dayCache are replaced, each keeping its own timestamp. Days that
        // are not cached are not added.
        updatedHome.days.forEach { day ->
            val cachedDay = dayCache[day.date]
            if (cachedDay != null) {
                dayCache[day.date] = TimedValue(day, cachedDay.savedAtMs)
            }
        }
        return filterSuppressedHome(FootballHomePolicy.current(updatedHome))
    }

    // Clearing the trace state as well means the next matchChannels result for each fixture is
    // logged again.
    fun invalidateChannelCache() {
        channelConfiguredCache.clear()
        matchChannelTraceState.clear()
    }

    // Pairs a cached value with the wall-clock time it was stored, in epoch milliseconds, which
    // the fresh helpers compare against nowMs.
    internal data class TimedValue<T>(
        val value: T,
        val savedAtMs: Long,
    )


    /**
     * Limpa todos os caches de futebol mantidos em memória.
     */
    fun invalidateFootballCache() {
        /**
         * This clears memory only. Persisted JSON, the suppressed-match set and the poster cache
         * are left as they are.
         */
        snapshotCache = null
        competitionsCache = null
        homeCache = null
        dayCache.clear()
        calendarCache.clear()
        scheduleCache.clear()
        standingsCache.clear()
        detailCache.clear()
        channelConfiguredCache.clear()
        matchChannelTraceState.clear()
    }

    // This follows the same pipeline as mapMatchesInstant, but it suspends to look up channel
    // options for each match in turn when resolveChannels is true.
    internal suspend fun mapMatches(matches: List<FootballMatchDto>, resolveChannels: Boolean = true): List<FootballMatchUi> {
        return matches
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
            .filterNot { isSecondaryMatch(it) }
            .sortedWith(compareBy<FootballMatchDto> { kickoffMillis(it) }.thenBy { it.id })
            .map {
                // The lookups run one after another, so a payload with many matches takes as long
                // as their sum.
                val options = if (resolveChannels) cachedMatchChannels(it) else emptyList()
                FootballMatchUi(localizeMatch(it), options, emptyList())
            }
    }

    internal fun footballAssetUrl(rawUrl: String, sourceId: String = ""): String {
        val value = rawUrl.trim()
        val apiBase = "${"https://iptv-api.example/".trimEnd()}/"
        // The branches are tried in order, so a non-blank raw value always wins over the sourceId
        // fallback.
        return when {
            value.startsWith("https://", true) || value.startsWith("http://", true) -> value
            value.startsWith("//") -> "https:$value"
            value.startsWith("/") -> apiBase + value.removePrefix("/")
            value.isNotBlank() -> apiBase + value
            // With no raw URL, the team asset path is built from the URL-encoded sourceId. For
            // example, "12 3" becomes "12+3.png". When both are blank, a fixed fallback image is
            // used.
            sourceId.isNotBlank() -> apiBase + "api/football/assets/teams/" + URLEncoder.encode(sourceId, "UTF-8") + ".png"
            else -> apiBase + "api/football/assets/teams/fallback.png"
        }
    }

    // The team name goes through the pt-BR name mapping. The logo is always made absolute, falling
    // back to the team image built from sourceId.
    internal fun localizeTeam(team: FootballTeamDto): FootballTeamDto = team.copy(
        name = FootballPtBr.teamName(team.name),
        logo = footballAssetUrl(team.logo, team.sourceId),
    )

    // Localizes the league, home team and away team of a match without changing its other fields.
    internal fun localizeMatch(match: FootballMatchDto): FootballMatchDto = match.copy(
        league = match.league.copy(
            logo = run {
                val raw = match.league.logo
                when {
                    raw.startsWith("https://", true) || raw.startsWith("http://", true) -> raw
                    raw.startsWith("//") -> "https:$raw"
                    // League logos follow narrower rules than team logos: a relative path without
                    // a leading slash, or a blank one, is kept as it is, with no fallback image.
                    raw.startsWith("/") -> "${"https://iptv-api.example/".trimEnd()}$raw"
                    else -> raw
                }
            },
            country = FootballPtBr.countryName(match.league.country),
        ),
        home = localizeTeam(match.home),
        away = localizeTeam(match.away),
    )

    // Maps one server channel to a playable option in the live catalog. It returns null when the
    // id is blank, the score is below 75, the country check rejects it, or the catalog has no
    // entry with that id.
    internal suspend fun resolveServerChannel(serverChannel: FootballChannelDto): FootballChannelOption? {
        val id = serverChannel.id.trim()
        if (id.isBlank() || serverChannel.score < 75) return null
        if (serverChannel.country.isNotBlank() && !serverChannel.country.equals("", true)) return null
        val entity = catalog.findById("live", id) ?: return null
        // The label is the broadcast name, or the channel name when that is blank. The score is
        // clamped to 0..100, so a server score of 120 becomes 100.
        return FootballChannelOption(
            entity,
            serverChannel.broadcast.ifBlank { serverChannel.name },
            serverChannel.score.coerceIn(0, 100),
        )
    }

    // Detecta partidas femininas, de base, de reservas ou de categorias por idade.
    internal fun isSecondaryMatch(match: FootballMatchDto): Boolean {
        // The league name, both team names and the round are joined into one lowercase string,
        // which is searched for the markers below.
        val text = listOf(match.league.name, match.home.name, match.away.name, match.league.round)
            .joinToString(" ")
            .lowercase()
            .replace(Regex(""), " ")
        // Each marker is padded with spaces and the text is wrapped in spaces too, so only whole
        // words match. For example, "junior" alone matches, but not as part of a longer word.
        val hasWomenOrYouthTerm = listOf(" women ", " feminino ", " feminina ", " femenil ", " youth ", " junior ", " juniors ", " reserve ", " reserves ", " reservas ")
            .any { " $text ".contains(it) }
        // The age pattern accepts u, sub or under, an optional space and a number from 15 to 23,
        // bounded by whitespace or the ends of the text.
        val hasNumberedAgeLabel = Regex("(^|\\s)(u|sub|under)\\s?(15|16|17|18|19|20|21|22|23)(\\s|$)").containsMatchIn(text)
        return hasWomenOrYouthTerm || hasNumberedAgeLabel
    }

    // datetime is preferred, with startAt as the fallback. A blank, unparseable or non-positive
    // value maps to Long.MAX_VALUE, so such matches sort after every timed one.
    internal fun kickoffMillis(match: FootballMatchDto): Long =
        match.datetime.ifBlank { match.startAt }.takeIf { it.isNotBlank() }?.runCatching { IsoTimestamp.parse(this) }?.getOrNull()?.takeIf { it > 0L } ?: Long.MAX_VALUE

    // The date is fixed to the São Paulo zone rather than the device zone, so "today" follows that
    // local day.
    internal fun footballTodayIso(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
    }.format(Date())

    // The month is computed in the same zone, and a new formatter is created per call because
    // SimpleDateFormat is not thread-safe.
    internal fun footballCurrentMonthIso(): String = SimpleDateFormat("yyyy-MM", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
    }.format(Date())
}
