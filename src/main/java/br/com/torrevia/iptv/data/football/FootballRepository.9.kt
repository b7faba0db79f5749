package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballChannelDto
import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.network.FootballSnapshotResponse
import br.com.torrevia.iptv.core.network.FootballTeamDto
import br.com.torrevia.iptv.core.performance.IsoTimestamp
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

class FootballRepository(
    private val catalog: CatalogRepository,
) {
    private data class TimedValue<T>(
        val value: T,
        val savedAtMs: Long,
    )

    @Volatile private var snapshotCache: TimedValue<FootballSnapshotResponse>? = null
    @Volatile private var competitionsCache: TimedValue<List<FootballCompetitionDto>>? = null
    @Volatile private var homeCache: TimedValue<FootballHomeUi>? = null
    private val dayCache = ConcurrentHashMap<String, TimedValue<FootballDayUi>>()
    private val calendarCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val scheduleCache = ConcurrentHashMap<String, TimedValue<FootballCalendarUi>>()
    private val standingsCache = ConcurrentHashMap<Int, TimedValue<FootballStandingsUi>>()
    private val detailCache = ConcurrentHashMap<String, TimedValue<FootballMatchDetailUi>>()
    private val channelConfiguredCache = ConcurrentHashMap<String, TimedValue<Boolean>>()
    private val matchChannelTraceState = ConcurrentHashMap<String, String>()

    /**
     * Limpa todos os caches de futebol mantidos em memória.
     */
    fun invalidateFootballCache() {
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

    private suspend fun mapMatches(matches: List<FootballMatchDto>, resolveChannels: Boolean = true): List<FootballMatchUi> {
        return matches
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
            .filterNot { isSecondaryMatch(it) }
            .sortedWith(compareBy<FootballMatchDto> { kickoffMillis(it) }.thenBy { it.id })
            .map {
                val options = if (resolveChannels) cachedMatchChannels(it) else emptyList()
                FootballMatchUi(localizeMatch(it), options, emptyList())
            }
    }

    private fun footballAssetUrl(rawUrl: String, sourceId: String = ""): String {
        val value = rawUrl.trim()
        val apiBase = "${"https://iptv-api.example/".trimEnd()}/"
        return when {
            value.startsWith("https://", true) || value.startsWith("http://", true) -> value
            value.startsWith("//") -> "https:$value"
            value.startsWith("/") -> apiBase + value.removePrefix("/")
            value.isNotBlank() -> apiBase + value
            sourceId.isNotBlank() -> apiBase + "api/football/assets/teams/" + URLEncoder.encode(sourceId, "UTF-8") + ".png"
            else -> apiBase + "api/football/assets/teams/fallback.png"
        }
    }

    private fun localizeTeam(team: FootballTeamDto): FootballTeamDto = team.copy(
        name = FootballPtBr.teamName(team.name),
        logo = footballAssetUrl(team.logo, team.sourceId),
    )

    private fun localizeMatch(match: FootballMatchDto): FootballMatchDto = match.copy(
        league = match.league.copy(
            logo = run {
                val raw = match.league.logo
                when {
                    raw.startsWith("https://", true) || raw.startsWith("http://", true) -> raw
                    raw.startsWith("//") -> "https:$raw"
                    raw.startsWith("/") -> "${"https://iptv-api.example/".trimEnd()}$raw"
                    else -> raw
                }
            },
            country = FootballPtBr.countryName(match.league.country),
        ),
        home = localizeTeam(match.home),
        away = localizeTeam(match.away),
    )

    private suspend fun resolveServerChannel(serverChannel: FootballChannelDto): FootballChannelOption? {
        val id = serverChannel.id.trim()
        if (id.isBlank() || serverChannel.score < 75) return null
        if (serverChannel.country.isNotBlank() && !serverChannel.country.equals("", true)) return null
        val entity = catalog.findById("live", id) ?: return null
        return FootballChannelOption(
            entity,
            serverChannel.broadcast.ifBlank { serverChannel.name },
            serverChannel.score.coerceIn(0, 100),
        )
    }

    // Detecta partidas femininas, de base, de reservas ou de categorias por idade.
    private fun isSecondaryMatch(match: FootballMatchDto): Boolean {
        val text = listOf(match.league.name, match.home.name, match.away.name, match.league.round)
            .joinToString(" ")
            .lowercase()
            .replace(Regex(""), " ")
        val hasWomenOrYouthTerm = listOf(" women ", " feminino ", " feminina ", " femenil ", " youth ", " junior ", " juniors ", " reserve ", " reserves ", " reservas ")
            .any { " $text ".contains(it) }
        val hasNumberedAgeLabel = Regex("(^|\\s)(u|sub|under)\\s?(15|16|17|18|19|20|21|22|23)(\\s|$)").containsMatchIn(text)
        return hasWomenOrYouthTerm || hasNumberedAgeLabel
    }

    private fun kickoffMillis(match: FootballMatchDto): Long =
        match.datetime.ifBlank { match.startAt }.takeIf { it.isNotBlank() }?.runCatching { IsoTimestamp.parse(this) }?.getOrNull()?.takeIf { it > 0L } ?: Long.MAX_VALUE

    private fun footballTodayIso(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
    }.format(Date())

    private fun footballCurrentMonthIso(): String = SimpleDateFormat("yyyy-MM", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
    }.format(Date())

    companion object
}
