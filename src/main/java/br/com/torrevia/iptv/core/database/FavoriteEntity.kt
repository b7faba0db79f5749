/*
 * Room row for the favorites table, keyed by contentKey. Only contentType, contentId and title are
 * required; updatedAt defaults to the epoch milliseconds at construction.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(

    @PrimaryKey
    val contentKey: String,

    val contentType: String,
    val contentId: String,

    val title: String,

    val poster: String = "",

    val categoryId: String = "",

    val containerExt: String = "",

    val isAdult: Boolean = false,

    val updatedAt: Long = System.currentTimeMillis(),
)
