/*
 * Defines a catalog row stored in the catalog table and keyed by its own key string, separate from
 * the type and id pair. Fields left unset default to empty strings or zero.
 */
package br.com.torrevia.iptv.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Composite indexes that lead with type serve the DAO's type-filtered filtering and ordering.
 */
@Entity(
    tableName = "catalog",
    indices = [
        Index("type"),
        Index("type", "categoryId"),
        Index("type", "providerOrder"),
        Index("type", "title"),
        Index("updatedAt"),
        Index("channelNumber"),
        Index("epgChannelId"),
        Index("genre"),
        Index("releaseYear"),
        Index("rating"),
        Index("specialFlags"),
        Index("classificationVersion"),
        Index("type", "specialFlags"),
    ]
)
/**
 * updatedAt defaults to the time the object is built, which is what deleteOlder measures against
 * the start of a sync.
 */
data class CatalogItemEntity(
    @PrimaryKey val key: String,
    val id: String,
    val type: String,
    val categoryId: String,
    val title: String,
    val poster: String = "",
    val backdrop: String = "",
    val containerExt: String = "",
    val rating: String = "",
    val releaseYear: String = "",
    val channelNumber: Int = 0,
    val epgChannelId: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val originalTitle: String = "",
    val genre: String = "",
    val productionCountries: String = "",
    val specialFlags: Int = 0,
    val classificationVersion: Int = 0,
    val providerOrder: Int = 0,
)
