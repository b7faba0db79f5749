/*
 * Enumerates the overlay panels a live view can switch between, including NONE.
 */
package br.com.torrevia.iptv.feature.live

internal enum class LiveOverlayPanel {
    NONE,
    SCHEDULE,
    INFO,
    AUDIO_SUBTITLES,
    SETTINGS,
}
