/*
 * Room queries over the categories table, partitioned by type. Both the list query and the
 * observed query order rows by sortOrder and then by name.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    /**
     * On a key conflict the existing row is replaced in full.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<CategoryEntity>)

    @Query("SELECT * FROM categories WHERE type = :type ORDER BY sortOrder ASC, name ASC")
    suspend fun all(type: String): List<CategoryEntity>

    @Query("SELECT * FROM categories WHERE type = :type ORDER BY sortOrder ASC, name ASC")
    fun observe(type: String): Flow<List<CategoryEntity>>

    /**
     * Returns null when no category matches both type and id.
     */
    @Query("SELECT * FROM categories WHERE type = :type AND id = :id LIMIT 1")
    suspend fun find(type: String, id: String): CategoryEntity?

    @Query("DELETE FROM categories WHERE type = :type")
    suspend fun clear(type: String)
}
