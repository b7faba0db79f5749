/*
 * Room DAO for cached series episodes, grouped by seriesId. Season and episode numbers are stored
 * as text and cast to integers for filtering and sorting, so "10" sorts after "9" rather than
 * before it.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface SeriesEpisodeDao {
    @Upsert
    suspend fun upsertAll(rows: List<SeriesEpisodeEntity>)

    @Query(
        "SELECT * FROM series_episodes WHERE seriesId=:seriesId AND CAST(seasonNumber AS INTEGER)=:season " +
            "ORDER BY CAST(episodeNum AS INTEGER)",
    )
    fun observeSeason(seriesId: String, season: Int): Flow<List<SeriesEpisodeEntity>>

    @Query(
        "SELECT * FROM series_episodes WHERE seriesId=:seriesId " +
            "ORDER BY CAST(seasonNumber AS INTEGER), season, CAST(episodeNum AS INTEGER)",
    )
    suspend fun bySeries(seriesId: String): List<SeriesEpisodeEntity>

    /**
     * Returns cachedAt from any one row of the series, with no ordering to choose which, or null
     * when none is cached.
     */
    @Query("SELECT cachedAt FROM series_episodes WHERE seriesId=:seriesId LIMIT 1")
    suspend fun lastUpdated(seriesId: String): Long?

    @Query("DELETE FROM series_episodes WHERE seriesId=:seriesId")
    suspend fun clearSeries(seriesId: String)

    @Query("SELECT * FROM series_episodes WHERE contentKey IN (:keys)")
    suspend fun findByKeys(keys: List<String>): List<SeriesEpisodeEntity>
}
