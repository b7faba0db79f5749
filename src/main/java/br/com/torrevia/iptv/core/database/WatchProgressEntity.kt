/*
 * Stores one watch-progress row with position, duration and series details, and rebuilds a
 * PlaybackTarget from it once a caller supplies the stream URL, which the row does not hold.
 */
package br.com.torrevia.iptv.core.database

import br.com.torrevia.iptv.core.model.PlaybackTarget

/**
 * Season and episode numbers are kept as strings defaulting to "0"; toTarget parses them, so "3"
 * becomes 3 and any non-numeric text becomes 0.
 */
data class WatchProgressEntity(
    val contentKey: String,
    val contentType: String,
    val title: String,
    val poster: String = "",
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val contentId: String = "",
    val categoryId: String = "",
    val containerExt: String = "",
    val seriesId: String = "",
    val seriesTitle: String = "",
    val seasonNumber: String = "0",
    val episodeNumber: String = "0",
    val isAdult: Boolean = false,
    val completed: Boolean = false,
) {
    /** The player target that resumes this row from [url]. */
    fun toTarget(url: String): PlaybackTarget = PlaybackTarget(
        key = contentKey,
        title = title,
        url = url,
        type = contentType,
        contentId = contentId,
        categoryId = categoryId,
        poster = poster,
        containerExt = containerExt,
        seriesId = seriesId,
        seriesTitle = seriesTitle,
        seasonNumber = seasonNumber.toIntOrNull() ?: 0,
        episodeNumber = episodeNumber.toIntOrNull() ?: 0,
        isAdult = isAdult,
    )
}
