/*
 * Room row for one series episode, stored in series_episodes under its own primary key, with a
 * composite index for lookups by series and ordering by season and then episode.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "series_episodes",
    indices = [Index(value = ["seriesId", "seasonNumber", "episodeNumber"])]
)
data class SeriesEpisodeEntity(
    @PrimaryKey val key: String,
    val id: String,
    val seriesId: String,
    val seriesTitle: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val poster: String = "",
    val containerExt: String = "mp4",
    val plot: String = "",
    val rating: String = "",
    val releaseDate: String = "",
    val durationText: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)
