package br.com.torrevia.iptv.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EpgDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<EpgEntity>)

    /** Programmes not yet ended at [now], earliest first. */
    @Query("SELECT * FROM epg WHERE channelId = :channelId AND endMs > :now ORDER BY startMs ASC LIMIT :limit")
    suspend fun schedule(channelId: String, now: Long, limit: Int): List<EpgEntity>

    /** The programme on air at [now], if the guide holds one. */
    @Query("SELECT * FROM epg WHERE channelId = :channelId AND startMs <= :now AND endMs > :now ORDER BY startMs DESC LIMIT 1")
    suspend fun now(channelId: String, now: Long): EpgEntity?
}
