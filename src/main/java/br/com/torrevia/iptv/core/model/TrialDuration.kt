/*
 * Turns trial hours into Portuguese labels, with 72 shown as 3 days.
 */
package br.com.torrevia.iptv.core.model

object TrialDuration {
    fun label(hours: Int): String = when (hours) {
        3 -> "3 horas"
        72 -> "3 dias"
        else -> "$hours horas"
    }
}
