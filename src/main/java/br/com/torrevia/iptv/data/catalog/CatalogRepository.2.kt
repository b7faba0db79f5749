package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.database.FavoriteEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity

class CatalogRepository(
    private val db: TorreViaDatabase
) {

    // Episodes show their series poster when the catalog has a non-blank one, otherwise their own.
    suspend fun progressDisplayPosters(rows: List<WatchProgressEntity>): Map<String, String> {
        if (rows.isEmpty()) return emptyMap()
        // Distinct series ids allow one batched lookup, which is skipped entirely when no episode
        // carries a series id.
        val seriesIds = rows.asSequence()
            .filter { it.contentType == "episode" && it.seriesId.isNotBlank() }
            .map { it.seriesId }
            .distinct()
            .toList()
        val seriesPosters = if (seriesIds.isEmpty()) emptyMap() else
            db.catalogDao().findByIds("series", seriesIds).associate { it.id to it.poster }
        // Rows sharing a contentKey collapse to one entry, and the last such row wins.
        return rows.associate { p ->
            val posterFromCatalog = if (p.contentType == "episode" && p.seriesId.isNotBlank())
                seriesPosters[p.seriesId]?.takeIf { it.isNotBlank() } ?: p.poster
            else p.poster
            p.contentKey to posterFromCatalog
        }
    }

    suspend fun isFavorite(key: String): Boolean = db.favoriteDao().exists(key)

    suspend fun toggleFavorite(item: CatalogItemEntity, isAdult: Boolean): Boolean {
        val exists = db.favoriteDao().exists(item.key)
        if (exists) db.favoriteDao().delete(item.key)
        else db.favoriteDao().upsert(
            FavoriteEntity(item.key, item.type, item.id, item.title, item.poster, item.categoryId, item.containerExt, isAdult, System.currentTimeMillis())
        )
        // Returns the new state: true when the item was just added, false when it was removed.
        return !exists
    }

    /**
     * An unknown category yields an empty string, not null.
     */
    suspend fun categoryName(type: String, id: String): String = db.categoryDao().find(type, id)?.name.orEmpty()

    suspend fun findById(type: String, id: String): CatalogItemEntity? = db.catalogDao().findById(type, id)

    suspend fun findByKey(key: String): CatalogItemEntity? = db.catalogDao().findByKey(key)

    suspend fun search(query: String, limit: Int = 100): List<CatalogItemEntity> {
        // Blank queries return nothing without touching the database, and others are trimmed
        // first.
        if (query.isBlank()) return emptyList()
        return db.catalogDao().searchVod(query.trim(), limit)
    }
}
