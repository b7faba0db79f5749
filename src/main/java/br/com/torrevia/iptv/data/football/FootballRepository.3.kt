package br.com.torrevia.iptv.data.football

import android.content.SharedPreferences
import br.com.torrevia.iptv.core.network.FootballCalendarResponse
import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.core.network.FootballKnockoutRoundDto
import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.network.FootballSnapshotResponse
import br.com.torrevia.iptv.core.network.FootballStandingGroupDto
import br.com.torrevia.iptv.core.network.FootballStandingRowDto
import br.com.torrevia.iptv.core.network.FootballStandingsResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.concurrent.ConcurrentHashMap

class FootballRepository(
    private val backendApi: BackendApi,
    private val externalFootballApis: ExternalFootballApis,
    private val enrichmentProvider: FootballEnrichmentProvider,
    private val moshi: Moshi,
    private val bearerTokenProvider: () -> String?,
    private val prefs: SharedPreferences
) {
    @Volatile
    private var homeCache: TimedValue<FootballHomeUi>? = null
    @Volatile
    internal var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null
    internal val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    internal val calendarCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    internal val scheduleCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    internal val standingsCache = ConcurrentHashMap<Int, TimedValue<FootballStandingsUi>>()
    @Volatile
    private var snapshotCache: TimedValue<FootballSnapshotResponse>? = null

    private val homeAdapter: JsonAdapter<FootballHomeUi> = moshi.adapter(FootballHomeUi::class.java)
    private val competitionsAdapter: JsonAdapter<List<FootballCompetitionDto>> =
        moshi.adapter<List<FootballCompetitionDto>>(
            Types.newParameterizedType(List::class.java, FootballCompetitionDto::class.java)
        )
    private val dayAdapter: JsonAdapter<FootballDayUi> = moshi.adapter(FootballDayUi::class.java)
    private val calendarAdapter: JsonAdapter<FootballCalendarUi> = moshi.adapter(FootballCalendarUi::class.java)
    private val standingsAdapter: JsonAdapter<FootballStandingsUi> = moshi.adapter(FootballStandingsUi::class.java)
    private val snapshotAdapter: JsonAdapter<FootballSnapshotResponse> = moshi.adapter(FootballSnapshotResponse::class.java)

    internal fun bearer(): String {
        val raw = bearerTokenProvider()?.trim().orEmpty()
        // A null or blank token throws IllegalStateException with this message rather than sending
        // an empty header.
        if (raw.isBlank()) error("Sessão expirada. Faça login novamente.")
        // The prefix check ignores case, so "bearer x" is kept as given while "x" becomes "Bearer
        // x". This avoids doubling the prefix.
        return if (raw.startsWith("Bearer ", true)) raw else "Bearer $raw"
    }

    private fun restorePersistentCache() {
        // The snapshot is restored and hydrated first. The blocks after it overwrite whatever the
        // hydration put in the same cache or key. Each block sits in its own runCatching, so one
        // unreadable entry leaves the others restorable.
        runCatching {
            val json = prefs.getString(KEY_SNAPSHOT_JSON, null)?.takeIf { it.isNotBlank() } ?: return@runCatching
            val value = snapshotAdapter.fromJson(json) ?: return@runCatching
            // A missing timestamp reads as 0L, so the restored value looks older than any real
            // save.
            val savedAt = prefs.getLong(KEY_SNAPSHOT_AT, 0L)
            snapshotCache = TimedValue(value, savedAt)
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
            // A competitionId of 0 marks the all-matches calendar, which lives in scheduleCache
            // keyed by month alone. Any other id goes to calendarCache under the stored key.
            if (value.competitionId == 0) scheduleCache[value.month] = timed else calendarCache[key] = timed
        }
        runCatching {
            val id = prefs.getInt(KEY_STANDINGS_ID, 0)
            val json = prefs.getString(KEY_STANDINGS_JSON, null).orEmpty()
            // A stored id of 0 or below, or a blank JSON, means no standings were saved.
            if (id <= 0 || json.isBlank()) return@runCatching
            val value = standingsAdapter.fromJson(json) ?: return@runCatching
            standingsCache[id] = TimedValue(value, prefs.getLong(KEY_STANDINGS_AT, 0L))
        }
    }

    // --------------------------- helpers ---------------------------

    private fun mapMatchesInstant(raw: List<FootballMatchDto>): List<FootballMatchUi> {
        // Blank ids are dropped. For a repeated id the first occurrence wins. Sorting by kickoff
        // and then by id gives a fixed order when kickoff times are equal.
        return raw
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
            .filterNot(::isSecondaryMatch)
            .sortedWith(compareBy<FootballMatchDto> { kickoffMillis(it) }.thenBy { it.id })
            .map { match ->
                FootballMatchUi(
                    match = localizeMatch(match),
                    events = emptyList(),
                    statistics = emptyList()
                )
            }
    }

    private fun hydrateSnapshot(snapshot: FootballSnapshotResponse, savedAt: Long) {
        // Countries are localized before sorting, so the order follows the translated names.
        val competitions = snapshot.competitions
            .map { it.copy(country = FootballPtBr.countryName(it.country)) }
            .sortedWith(compareBy({ it.country }, { it.label }))
        // An empty competition list leaves the existing cache in place instead of clearing it.
        if (competitions.isNotEmpty()) {
            competitionsCache = TimedValue(competitions, savedAt)
        }

        val schedulePayloads = mutableMapOf<String, FootballCalendarResponse>()
        snapshot.schedule.takeIf { it.ok && it.month.isNotBlank() }?.let { schedulePayloads[it.month] = it }
        // Entries from schedules are written after the single schedule, so for the same month they
        // replace it.
        snapshot.schedules.values.filter { it.ok && it.month.isNotBlank() }.forEach { schedulePayloads[it.month] = it }

        schedulePayloads.values.forEach { response ->
            val instantMatches = mapMatchesInstant(response.matches)
            // The all-matches calendar is keyed by month only. Per-league calendars use "<league
            // id>|<month>".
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
                // Every derived entry takes the snapshot's savedAt, so its age matches the
                // snapshot rather than the time of hydration.
                scheduleCache[allKey] = TimedValue(allUi, savedAt)
            }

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
                // Same rule as the all-matches calendar: an empty filtered list never replaces
                // cached matches.
                if (scopedMatches.isNotEmpty() || previousScoped?.matches.isNullOrEmpty()) {
                    calendarCache[scopedKey] = TimedValue(scopedUi, savedAt)
                }
            }
        }

        // These per-competition calendars run after the schedule split and are written even when
        // empty. For a matching key they replace the filtered result above.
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

    companion object {
        /**
         * These keys carry version suffixes. Changing a suffix means values stored under the old
         * key are no longer read.
         */
        private const val KEY_HOME_JSON = "fs_home_json_v12_channel_cache"
        private const val KEY_HOME_AT = "fs_home_at_v12_channel_cache"

        private const val KEY_COMPETITIONS_JSON = "fs_competitions_json_v7_ptbr"
        private const val KEY_COMPETITIONS_AT = "fs_competitions_at_v7_ptbr"

        private const val KEY_DAY_KEY = "fs_day_date_v12_channel_cache"
        private const val KEY_DAY_JSON = "fs_day_json_v12_channel_cache"
        private const val KEY_DAY_AT = "fs_day_at_v12_channel_cache"
        private const val KEY_CALENDAR_KEY = "fs_calendar_key_v7_ptbr"
        private const val KEY_CALENDAR_JSON = "fs_calendar_json_v7_ptbr"
        private const val KEY_CALENDAR_AT = "fs_calendar_at_v7_ptbr"
        private const val KEY_STANDINGS_ID = "fs_standings_competition_v7_ptbr"
        private const val KEY_STANDINGS_JSON = "fs_standings_json_v7_ptbr"
        private const val KEY_STANDINGS_AT = "fs_standings_at_v7_ptbr"
        private const val KEY_SNAPSHOT_JSON = "fs_snapshot_json_v11_fast_detail"
        private const val KEY_SNAPSHOT_AT = "fs_snapshot_at_v11_fast_detail"
    }
}
