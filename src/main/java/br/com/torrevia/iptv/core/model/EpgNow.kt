/*
 * Holds one program guide entry whose optional epoch-millisecond bounds produce a start-end clock
 * label.
 */
package br.com.torrevia.iptv.core.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class EpgNow(
    val title: String,
    val description: String = "",
    val startMs: Long = 0,
    val endMs: Long = 0,
) {
    /**
     * Empty unless both bounds are positive; otherwise like "20:00-21:30", formatted in the
     * default time zone.
     */
    val timeLabel: String
        get() = if (startMs > 0 && endMs > 0) {
            val fmt = SimpleDateFormat("HH:mm", Locale("pt", "BR"))
            "${fmt.format(Date(startMs))}-${fmt.format(Date(endMs))}"
        } else {
            ""
        }
}
