package br.com.torrevia.iptv.core.performance

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.text.Regex

/**
 * Parses ISO-8601 timestamps of the form yyyy-MM-ddTHH:mm:ss with a 'Z' or numeric offset.
 */
object IsoTimestamp {

    /**
     * Returns epoch milliseconds, or 0 when the value cannot be parsed completely.
     * A trailing 'Z' and colon offsets (+02:00) are normalized to the RFC 822 form (+0200)
     * that SimpleDateFormat accepts.
     */
    fun parse(value: String): Long {
        // "Z" becomes "+0000" and "+02:00" becomes "+0200"; anything else passes through
        // unchanged.
        val cleaned = value.trim().let { raw ->
            if (raw.endsWith("Z")) raw.dropLast(1) + "+0000" else raw
        }.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
        return try {
            val position = ParsePosition(0)
            // Non-lenient parsing rejects out-of-range fields such as month 13.
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply {
                isLenient = false
            }
            val date = parser.parse(cleaned, position)
            // Leftover text after the pattern also yields 0.
            if (date != null && position.index == cleaned.length) date.time else 0L
        } catch (_: IllegalArgumentException) {
            0L
        }
    }
}
