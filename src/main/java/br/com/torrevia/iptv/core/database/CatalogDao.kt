/*
 * Room queries over the catalog table, where each row is a live channel or VOD entry. Rows are
 * told apart by a type string plus an id, and the table's primary key is a separate `key` column.
 * Paging, lookups and search read the table. Classification updates and flag queries enrich and
 * filter it. Sync uses deleteOlder to prune rows and promoteType to move rows from a staging type
 * to a live type.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {
    /**
     * REPLACE deletes any row with the same key and inserts the new one, so every column is
     * overwritten, including classification fields.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<CatalogItemEntity>)

    @Query("SELECT COUNT(*) FROM catalog WHERE type = :type")
    suspend fun count(type: String): Int

    /**
     * An empty categoryId turns off the category filter. The Flow re-emits whenever the catalog
     * table changes.
     */
    @Query("SELECT * FROM catalog WHERE type = :type AND (:categoryId = '' OR categoryId = :categoryId) ORDER BY providerOrder ASC, channelNumber ASC, title ASC LIMIT :limit")
    fun observeFirstPage(type: String, categoryId: String, limit: Int): Flow<List<CatalogItemEntity>>

    /**
     * Uses the same ordering as observeFirstPage so later pages continue it; limit 50 with offset
     * 50 returns rows 51 to 100.
     */
    @Query("SELECT * FROM catalog WHERE type = :type AND (:categoryId = '' OR categoryId = :categoryId) ORDER BY providerOrder ASC, channelNumber ASC, title ASC LIMIT :limit OFFSET :offset")
    suspend fun page(type: String, categoryId: String, limit: Int, offset: Int): List<CatalogItemEntity>

    @Query("SELECT * FROM catalog WHERE type = :type AND id = :id LIMIT 1")
    suspend fun findById(type: String, id: String): CatalogItemEntity?

    @Query("SELECT * FROM catalog WHERE type = :type AND id IN (:ids)")
    suspend fun findByIds(type: String, ids: List<String>): List<CatalogItemEntity>

    /**
     * Matches on the primary key across all types.
     */
    @Query("SELECT * FROM catalog WHERE `key` IN (:keys)")
    suspend fun findByKeys(keys: List<String>): List<CatalogItemEntity>

    /**
     * Does a case-insensitive substring match on VOD titles only.
     */
    @Query("SELECT * FROM catalog WHERE type = 'vod' AND title LIKE '%' || :query || '%' COLLATE NOCASE ORDER BY title ASC LIMIT :limit")
    suspend fun searchVod(query: String, limit: Int = 100): List<CatalogItemEntity>

    @Query("SELECT * FROM catalog WHERE type = :type ORDER BY providerOrder ASC LIMIT :limit")
    fun observeRecent(type: String, limit: Int): Flow<List<CatalogItemEntity>>

    /**
     * Returns up to 250 rows whose classificationVersion is below version; updateClassification
     * raises a row's version, so processed rows drop out of later batches.
     */
    @Query("SELECT * FROM catalog WHERE classificationVersion < :version LIMIT :limit")
    suspend fun unclassified(version: Int, limit: Int = 250): List<CatalogItemEntity>

    @Query("UPDATE catalog SET rating = :rating WHERE `key` = :key")
    suspend fun updateRating(key: String, rating: String)

    /**
     * Also sets updatedAt to stamp, which deleteOlder compares against.
     */
    @Query("UPDATE catalog SET updatedAt = :stamp, originalTitle = :originalTitle, genre = :genre, productionCountries = :countries, specialFlags = :flags, classificationVersion = :version WHERE `key` = :key")
    suspend fun updateClassification(key: String, stamp: Long, originalTitle: String, genre: String, countries: String, flags: Int, version: Int)

    @Query("SELECT * FROM catalog WHERE `key` = :key LIMIT 1")
    suspend fun findByKey(key: String): CatalogItemEntity?

    @Query("SELECT * FROM catalog WHERE type = 'live' ORDER BY providerOrder ASC")
    suspend fun allLiveChannels(): List<CatalogItemEntity>

    @Query("SELECT * FROM catalog WHERE type = 'vod' ORDER BY providerOrder ASC")
    suspend fun allMovies(): List<CatalogItemEntity>

    /**
     * Bitwise test: flag 4 matches specialFlags 5 or 6 but not 3.
     */
    @Query("SELECT * FROM catalog WHERE type = :type AND specialFlags & :flag != 0 ORDER BY title ASC")
    suspend fun specialItems(type: String, flag: Int): List<CatalogItemEntity>

    @Query("DELETE FROM catalog WHERE type = :type")
    suspend fun clearType(type: String)

    /**
     * Removes rows of this type whose updatedAt was not refreshed since syncStartedAt.
     */
    @Query("DELETE FROM catalog WHERE type = :type AND updatedAt < :syncStartedAt")
    suspend fun deleteOlder(type: String, syncStartedAt: Long)

    /**
     * Moves rows into targetType without removing rows already of that type.
     */
    @Query("UPDATE catalog SET type = :targetType WHERE type = :stagingType")
    suspend fun promoteType(stagingType: String, targetType: String)
}
