/*
 * Room data-access contract for the favorites table: upsert replaces the row that has the same
 * contentKey, and observeSafe streams non-adult favorites newest first.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE contentKey=:key")
    suspend fun delete(key: String)

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE contentKey=:key)")
    suspend fun exists(key: String): Boolean

    /**
     * Only rows whose isAdult is stored as 0 (false) are emitted.
     */
    @Query("SELECT * FROM favorites WHERE isAdult=0 ORDER BY updatedAt DESC")
    fun observeSafe(): Flow<List<FavoriteEntity>>
}
