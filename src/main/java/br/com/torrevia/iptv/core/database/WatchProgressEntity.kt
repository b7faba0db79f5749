package br.com.torrevia.iptv.core.database

/**
 * Positions and durations are in milliseconds. Season and episode numbers are stored as strings
 * that default to "0".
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
)
