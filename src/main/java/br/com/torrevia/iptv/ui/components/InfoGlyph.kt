/*
 * Defines an enum of two glyph kinds, calendar and temperature.
 */
package br.com.torrevia.iptv.ui.components

enum class InfoGlyph {
    CALENDAR,
    TEMPERATURE
}
