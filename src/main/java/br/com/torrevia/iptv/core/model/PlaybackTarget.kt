/*
 * Immutable description of one playable item; only key, title, url and type are required, and
 * every other field defaults to empty, zero or false.
 */
package br.com.torrevia.iptv.core.model

data class PlaybackTarget(
    val key: String,
    val title: String,
    val url: String,
    val type: String,
    val subtitle: String = "",
    val contentId: String = "",
    val categoryId: String = "",
    val poster: String = "",
    val containerExt: String = "",
    val seriesId: String = "",
    val seriesTitle: String = "",
    val seasonNumber: Int = 0,
    val episodeNumber: Int = 0,
    val isAdult: Boolean = false
)
