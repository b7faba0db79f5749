package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.network.MetadataItemDto
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

class CatalogRepository {
    private val db = TorreViaDatabase.instance
    private val genreRelatedRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    private val genreRelatedRamOrder = ConcurrentLinkedQueue<String>()

    /**
     * Recomendação por gênero usando o banco/cache local, completada por metadados externos em lotes.
     */
    suspend fun relatedMoviesByGenre(item: CatalogItemEntity, details: MovieDetails, limit: Int): List<CatalogItemEntity> {
        class GenreCategory(val category: CategoryEntity, val score: Int)
        class Scored(
            val item: CatalogItemEntity,
            val score: Int,
            val primaryGenreMatch: Boolean,
            val rating: Double,
            val tie: Int
        )

        val targetGenres = genreTokens(details.genre)
        // A zero or negative limit returns early and is never cached.
        if (targetGenres.isEmpty() || limit <= 0) return emptyList()

        // Genres are sorted so token order does not change the key. The limit is part of the key,
        // so each limit has its own cached list.
        val ramKey = "${item.key}|${targetGenres.sorted().joinToString(",")}|$limit|v1081"
        genreRelatedRam[ramKey]?.let { return it }

        // Descobre gêneros existentes nas pastas do próprio sistema. Não depende da API de gêneros.
        val movieCategories = db.categoryDao().all("movie").asSequence().filterNot { it.adultContent }.toList()
        if (movieCategories.isEmpty()) return emptyList()

        val scoredCategories = movieCategories
            .mapNotNull { category ->
                val matches = genresFromCategoryName(category.name).count { it in targetGenres }
                if (matches > 0) GenreCategory(category, matches) else null
            }
            .sortedWith(compareByDescending<GenreCategory> { it.score }.thenBy { stablePositiveHash("${item.key}|${it.category.id}") })

        val result = LinkedHashMap<String, CatalogItemEntity>()

        // 1) Primeiro usa gêneros reconhecidos no nome da categoria local.
        scoredCategories.forEachIndexed { index, genreCategory ->
            if (result.size >= limit) return@forEachIndexed
            val categoryId = genreCategory.category.id
            val firstPage = db.catalogDao().page("movie", categoryId, LINKEDED_PAGE_SIZE, 0)
            // The page is shifted only when the first page is full. Slot 0–2 reads at offset 0, 8
            // or 16, and an empty shifted page falls back to the first page.
            val shiftedPage = if (firstPage.size >= LINKEDED_PAGE_SIZE) {
                // Escolhe de forma estável uma das três primeiras páginas da categoria.
                val pageSlot = stablePositiveHash("${item.key}|$categoryId|$index") % 3
                db.catalogDao().page("movie", categoryId, LINKEDED_PAGE_SIZE, pageSlot * LINKEDED_PAGE_SIZE)
            } else {
                emptyList()
            }
            shiftedPage.ifEmpty { firstPage }
                .asSequence()
                .filterNot { it.key == item.key }
                .filterNot { it.categoryId != genreCategory.category.id }
                .sortedBy { stablePositiveHash("${item.key}|${it.key}") }
                .forEach { candidate ->
                    if (result.size < limit && candidate.key !in result) result[candidate.key] = candidate
                }
        }

        if (result.size >= limit) {
            val values = result.values.take(limit)
            putBoundedRam(genreRelatedRam, genreRelatedRamOrder, ramKey, values, GENRE_RELATED_RAM_CAP)
            return values
        }

        // 2) Se ainda faltar, tenta classificar candidatos já presentes no cache local com lotes externos.
        val seed = item.key.hashCode() and 0x7fffffff
        val candidates = LinkedHashMap<String, CatalogItemEntity>()
        movieCategories
            .sortedBy { stablePositiveHash("${item.key}|${it.id}") }
            .forEachIndexed { index, category ->
                if (candidates.size >= 40) return@forEachIndexed
                // Varia a página inicial de cada categoria; a soma pode estourar e ficar negativa.
                val pageSlot = ((index * 7 + seed) % 4).coerceAtLeast(0)
                val shiftedPage = db.catalogDao().page("movie", category.id, CANDIDATE_PAGE_SIZE, pageSlot * CANDIDATE_PAGE_SIZE)
                shiftedPage.ifEmpty { db.catalogDao().page("movie", category.id, CANDIDATE_PAGE_SIZE, 0) }
                    .asSequence()
                    .filterNot { it.key == item.key }
                    .filterNot { it.key in result }
                    .filterNot { it.categoryId != category.id }
                    .forEach { candidate ->
                        if (candidates.size < 40 && candidate.key !in candidates) candidates[candidate.key] = candidate
                    }
            }

        // The first target token counts as the primary genre for the second sort key.
        val primaryGenre = targetGenres.firstOrNull()
        val scored = ArrayList<Scored>()
        // At most 40 candidates in two batches of 20. The second batch is skipped once scored plus
        // found items reach twice the limit.
        for (batch in candidates.values.toList().chunked(20).take(2)) {
            val metadata: Map<String, MetadataItemDto> = fetchExternalMetadataBatch(batch)
            for (candidate in batch) {
                // Candidates with no metadata, no genres or no shared genre are dropped.
                val catalogMeta = metadata[candidate.key] ?: continue
                val genres = genreTokens(catalogMeta.genre)
                if (genres.isEmpty()) continue
                val overlap = genres.count { it in targetGenres }
                if (overlap <= 0) continue
                val rating = normalizedRating(catalogMeta.imdbRating.ifBlank { catalogMeta.rating })
                if (validRating(rating)) {
                    // A failed rating write is ignored; the copy below still carries the new
                    // rating.
                    runCatching { db.catalogDao().updateRating(candidate.key, rating) }
                }
                scored += Scored(
                    item = if (validRating(rating)) candidate.copy(rating = rating) else candidate,
                    score = overlap,
                    primaryGenreMatch = primaryGenre != null && primaryGenre in genres,
                    rating = rating.toDoubleOrNull() ?: 0.0,
                    tie = stablePositiveHash("${item.key}|${candidate.key}")
                )
            }
            if (result.size + scored.size >= limit * 2) break
        }

        val sortedScored = scored
            .sortedWith(
                compareByDescending<Scored> { it.score }
                    .thenByDescending { it.primaryGenreMatch }
                    .thenByDescending { it.rating }
                    .thenBy { it.tie }
            )

        sortedScored.forEach { if (result.size < limit && it.item.key !in result) result[it.item.key] = it.item }

        // 3) Último recurso: mais filmes das categorias do mesmo gênero, sem API.
        if (result.size < limit) {
            scoredCategories.forEach { genreCategory ->
                if (result.size >= limit) return@forEach
                // Reads up to 30 items from offset 0, ignoring the earlier page shift.
                db.catalogDao().page("movie", genreCategory.category.id, 30, 0)
                    .asSequence()
                    .filterNot { it.key == item.key }
                    .filterNot { it.key in result }
                    .filterNot { it.categoryId != genreCategory.category.id }
                    .forEach { candidate ->
                        if (result.size < limit && candidate.key !in result) result[candidate.key] = candidate
                    }
            }
        }

        if (result.isNotEmpty()) clearFirstPageRam()
        val values = result.values.toList().take(limit)
        // An empty result is cached too, so later calls with this key skip all database and
        // metadata work.
        putBoundedRam(genreRelatedRam, genreRelatedRamOrder, ramKey, values, GENRE_RELATED_RAM_CAP)
        return values
    }

    companion object {
        const val LINKEDED_PAGE_SIZE = 8
        const val CANDIDATE_PAGE_SIZE = 5
        const val GENRE_RELATED_RAM_CAP = 12
    }

}
