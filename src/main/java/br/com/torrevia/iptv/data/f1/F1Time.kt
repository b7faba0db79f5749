/*
 * Turns race times stored as UTC timestamps into Brazilian display text and schedule decisions.
 * Every method parses through millis, which yields null for unparseable text, so callers fall back
 * to the plain date field or a pending-time label. Nothing is stored between calls, and each
 * time-dependent method takes the current time as a parameter.
 */
package br.com.torrevia.iptv.data.f1

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object F1Time {
    /**
     * Accepts only the exact form yyyy-MM-ddTHH:mm:ssZ; non-lenient parsing rejects out-of-range
     * fields, and any exception becomes null.
     */
    fun millis(utc: String): Long? = runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).also {
            it.timeZone = TimeZone.getTimeZone("UTC"); it.isLenient = false
        }.parse(utc)?.time
    }.getOrNull()

    fun display(utc: String, date: String = ""): String {
        val m = millis(utc)
        if (m != null) return SimpleDateFormat("dd/MM • HH:mm", Locale("pt","BR")).also {
            it.timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        }.format(Date(m))
        // Without a parseable time, a yyyy-MM-dd date is reordered to day/month plus a pending
        // label; any other text gives the label alone.
        return if (date.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            val p = date.split('-'); "${p[2]}/${p[1]} • A confirmar"
        } else "A confirmar"
    }

    fun countdown(utc: String, now: Long): String {
        val m = millis(utc) ?: return "Horário a confirmar"
        val delta = m - now
        if (delta <= 0) return "Horário previsto alcançado • aguardando atualização"
        val minutes = delta / 60_000
        // Example: a delta of 90,061,000 ms is 1,501 minutes, shown as 1d 1h 1min; leftover
        // seconds are dropped.
        return "Faltam ${minutes / 1_440}d ${(minutes % 1_440) / 60}h ${minutes % 60}min"
    }

    fun watchAvailable(race: F1Race, now: Long, hasChannel: Boolean): Boolean {
        if (!hasChannel || race.results.isNotEmpty()) return false
        // A race without sessions counts as one race session at the race's own time.
        val sessions = race.sessions.ifEmpty { listOf(F1Session("Corrida", race.at, race.date)) }
        // Watchable from one hour before a session until 4h (race) or 3h (other sessions) after its start.
        return sessions.any { session ->
            val start = millis(session.at) ?: return@any false
            val duration = if (session.name.equals("Corrida", true)) 4 * 60 * 60_000L else 3 * 60 * 60_000L
            now >= start - 60 * 60_000L && now < start + duration
        }
    }

    /**
     * Keeps result-free races still ahead of now; yyyy-MM-dd strings compare and sort lexically in
     * date order, and the stable sort keeps input order within a day.
     */
    fun upcoming(races: List<F1Race>, now: Long): List<F1Race> {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
        }.format(Date(now))
        // Races without a parseable start time fall back to comparing their local date with today.
        return races.filter { race ->
            race.results.isEmpty() && (millis(race.at)?.let { it > now } ?: (race.date >= today))
        }.sortedBy { it.date }
    }

    /**
     * The earliest upcoming race by date, or null when none remain.
     */
    fun highlighted(races: List<F1Race>, now: Long): F1Race? = upcoming(races, now).firstOrNull()
}
