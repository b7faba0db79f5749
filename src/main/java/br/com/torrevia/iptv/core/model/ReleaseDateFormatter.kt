/*
 * Normalizes a release-date string to Brazilian dd/MM/yyyy form; the trimmed input comes back
 * unchanged when blank, a bare year, or unmatched by any pattern.
 */
package br.com.torrevia.iptv.core.model

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun releaseDatePtBr(value: String): String {
    val raw = value.trim()
    if (raw.isEmpty()) return raw
    if (raw.matches(Regex("^\\d{4}$"))) return raw

    // An ISO date with an optional time suffix, such as 2021-05-03T10:00:00, is cut to 2021-05-03
    // and parsed only as yyyy-MM-dd.
    val datePrefix = Regex("^(\\d{4}-\\d{2}-\\d{2})(?:$|[T ].*)").matchEntire(raw)?.groupValues?.get(1)
    val input = datePrefix ?: raw
    val patterns = if (datePrefix != null) {
        listOf("yyyy-MM-dd")
    } else {
        listOf(
            "dd/MM/yyyy",
            "yyyy/MM/dd",
            "MMMM d, yyyy",
            "MMM d, yyyy",
            "d MMMM yyyy",
            "d MMM yyyy",
            "MMMM d yyyy",
            "MMM d yyyy"
        )
    }
    val utc = TimeZone.getTimeZone("UTC")

    for (pattern in patterns) {
        // Locale.US lets English month names like "March 5, 2020" parse, strict mode rejects
        // 31/02/2020, and UTC keeps the day from shifting.
        val parser = SimpleDateFormat(pattern, Locale.US).apply {
            isLenient = false
            timeZone = utc
        }
        val position = ParsePosition(0)
        val parsed: Date = parser.parse(input, position) ?: continue
        // Only accept patterns that consume the whole input
        if (position.index != input.length) continue
        return SimpleDateFormat("dd/MM/yyyy", Locale.forLanguageTag("pt-BR")).apply {
            timeZone = utc
        }.format(parsed)
    }
    return raw
}
