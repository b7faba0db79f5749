/*
 * Validates, filters and orders a two-day football schedule for display. project maps one match to
 * a status at a given moment, or drops it. current rebuilds today and tomorrow in São Paulo time,
 * projecting every match with one shared now. retry gives a suspending call a single delayed
 * second attempt.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballHomeResponse
import br.com.torrevia.iptv.core.network.FootballMatchDto
import br.com.torrevia.iptv.core.performance.IsoTimestamp
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import retrofit2.HttpException

object FootballHomePolicy {
    /**
     * With utc, a strict space-separated pattern is read as UTC, and a parse failure gives 0,
     * which callers treat as missing.
     */
    private fun timestamp(value:String, utc:Boolean=false):Long =
        if(!utc) IsoTimestamp.parse(value) else try{SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).apply{isLenient=false;if(utc)timeZone=TimeZone.getTimeZone("UTC")}.parse(value)?.time ?: 0L}catch(_:Exception){0L}
    fun validate(response: FootballHomeResponse) {
        // Exactly two distinct dates are required, and this is checked before ok, so this message
        // wins when both checks fail.
        require(response.days.size == 2 && response.days.map { it.date }.distinct().size == 2) { "Lista incompleta." }
        require(response.ok && response.days.isNotEmpty() && response.days.any { it.available }) { "Agenda de futebol indisponível." }
        response.days.forEach { day ->
            require(day.date.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) { "Data inválida." }
            // Each match must sit on its own day and have a start, from datetime or else startAt,
            // that parses above 0.
            day.matches.forEach { match ->
                require(match.id.isNotBlank() && match.date == day.date && match.home.name.isNotBlank() && match.away.name.isNotBlank() && timestamp(match.datetime.ifBlank { match.startAt }) > 0L) {
                    "Partida inválida."
                }
            }
        }
    }

    fun project(match: FootballMatchDto, now: Long = System.currentTimeMillis()): FootballMatchDto? {
        val status = match.sourceStatus.lowercase(); val stage = match.sourceStage.lowercase()
        // Any terminal signal in any source field drops the match.
        if (match.isFinished || match.status in setOf("finished", "expired") || match.statusCode.uppercase() in setOf("FT", "AET", "PEN", "CANC", "PST") || status in setOf("finished", "postponed", "cancelled", "canceled", "abandoned", "walkover") || match.sourceStageId in setOf(3, 8, 10, 11, 54, 4, 5, 9, 36, 37, 43) || Regex("finished|after extra|after penalties|postponed|cancelled|abandoned|walkover|delayed").containsMatchIn(stage)) return null
        val start = timestamp(match.datetime.ifBlank { match.startAt }).takeIf { it > 0L } ?: return null
        val update = timestamp(match.sourceUpdatedAt, true)
        // Live also needs a source update no later than now and under 90 seconds old, and it ends
        // six hours after start.
        val live = (status == "live" || match.sourceStageId in setOf(2, 6, 7, 12, 13, 38, 45, 46) || Regex("live|half|extra time|penalt").containsMatchIn(stage)) && update in 1..now && now - update < 90_000 && now < start + 6 * 3_600_000
        // With a 20:00 start: 19:40 is scheduled, 19:50 available, 21:00 live or else available,
        // and after 23:00 live or else dropped.
        val value = when { now < start - 900_000 -> "scheduled"; now < start -> "available"; live -> "live"; now <= start + 3 * 3_600_000 -> "available"; else -> return null }
        return match.copy(status=value, statusLabel=if(value=="live") "Ao vivo" else if(value=="available") if(now>=start) "Aguardando confirmação" else "Assistir agora" else "Agendado", statusCode=if(value=="live") "LIVE" else "NS")
    }

    /**
     * The result is stale once generatedAt is over three minutes old or parses to 0, and an
     * existing stale flag is kept.
     */
    fun current(home: FootballHomeUi, now: Long = System.currentTimeMillis()): FootballHomeUi {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/Sao_Paulo") }
        val dates = listOf(formatter.format(Date(now)), formatter.format(Date(now + 86_400_000)))
        // Matches whose projected date differs from the slot are dropped, and ties on start time
        // are ordered by id.
        return home.copy(days = dates.map { date ->
            FootballDayUi(date, home.days.firstOrNull { it.date == date }?.matches.orEmpty().mapNotNull { match -> project(match.match, now)?.takeIf { it.date == date }?.let { match.copy(match = it) } }.sortedWith(compareBy<FootballMatchUi> { timestamp(it.match.datetime.ifBlank { it.match.startAt }) }.thenBy { it.match.id }))
        }, stale = home.stale || now - timestamp(home.generatedAt) > 180_000)
    }

    /**
     * Cancellation is rethrown; an IOException or HTTP 502, 503 or 504 gets one retry after a
     * second, and a failure of that retry propagates.
     */
    suspend fun <T> retry(block: suspend () -> T): T = try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { if (e is IOException || (e is HttpException && e.code() in setOf(502, 503, 504))) { delay(1_000L); block() } else throw e }
}
