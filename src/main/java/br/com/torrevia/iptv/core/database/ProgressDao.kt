/*
 * Room queries over watch_progress. upsert replaces on conflict, two flows stream non-LIVE rows
 * newest first, and the suspend calls clear rows or look them up by contentKey.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProgressDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: WatchProgressEntity)

    /**
     * Unlike observeHistory, this query keeps adult rows and is always capped at 100.
     */
    @Query("""
        SELECT * FROM watch_progress
        WHERE streamType != 'LIVE'
        ORDER BY updatedAt DESC
        LIMIT 100
    """)
    fun observeContinueWatchingCandidates(): Flow<List<WatchProgressEntity>>

    @Query("""
        SELECT * FROM watch_progress
        WHERE streamType != 'LIVE' AND isAdult = 0
        ORDER BY updatedAt DESC
        LIMIT :limit
    """)
    /**
     * Callers may pass a different cap; the default of 100 matches the candidates query.
     */
    fun observeHistory(limit: Int = 100): Flow<List<WatchProgressEntity>>

    @Query("DELETE FROM watch_progress WHERE streamType = 'LIVE'")
    suspend fun deleteLiveRows()

    @Query("DELETE FROM watch_progress")
    suspend fun clearAll()

    @Query("SELECT * FROM watch_progress WHERE contentKey = :key LIMIT 1")
    suspend fun find(key: String): WatchProgressEntity?

    @Query("SELECT * FROM watch_progress WHERE contentKey IN (:keys)")
    suspend fun findAll(keys: List<String>): List<WatchProgressEntity>
}
