package br.com.torrevia.iptv.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import br.com.torrevia.iptv.core.parental.AdultContentPolicy

/**
 * key is "type:id", so equal provider ids of different types stay apart. sortOrder is the
 * category's position in the provider's list.
 */
@Entity(tableName = "categories", indices = [Index("type", "sortOrder")])
data class CategoryEntity(
    @PrimaryKey val key: String,
    val id: String,
    val type: String,
    val name: String,
    val sortOrder: Int,
) {
    val adultContent: Boolean get() = AdultContentPolicy.isAdult(this)
}
