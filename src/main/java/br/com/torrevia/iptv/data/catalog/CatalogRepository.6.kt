package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.network.MetadataBatchRequest
import br.com.torrevia.iptv.core.network.MetadataBatchResponse
import br.com.torrevia.iptv.core.network.MetadataItemDto
import br.com.torrevia.iptv.core.network.MetadataLookupItem
import br.com.torrevia.iptv.core.network.TorreViaApi
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException

class CatalogRepository(
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String? = { null },
) {
    private fun isAdultCategory(it: CategoryEntity): Boolean = AdultContentPolicy.isAdult(it)

    private fun isSameItem(
        entity: CatalogItemEntity,
        it: CatalogItemEntity,
    ): Boolean = it.key == entity.key

    private fun isAdultForGenre(
        category: GenreCategory,
        it: CatalogItemEntity,
    ): Boolean =
        AdultContentPolicy.isAdult(
            it,
            category.category.name,
        )

    private fun isSameItemSecond(
        entity: CatalogItemEntity,
        it: CatalogItemEntity,
    ): Boolean = it.key == entity.key

    private fun isKeyInMap(
        map1: LinkedHashMap<String, CatalogItemEntity>,
        it: CatalogItemEntity,
    ): Boolean = map1.containsKey(it.key)

    private fun isAdultForCategory(
        entity: CategoryEntity,
        it: CatalogItemEntity,
    ): Boolean =
        AdultContentPolicy.isAdult(
            it,
            entity.name,
        )

    private fun isSameItemThird(
        entity: CatalogItemEntity,
        it: CatalogItemEntity,
    ): Boolean = it.key == entity.key

    private fun isKeyInMapSecond(
        map1: LinkedHashMap<String, CatalogItemEntity>,
        it: CatalogItemEntity,
    ): Boolean = map1.containsKey(it.key)

    private fun isAdultForGenreSecond(
        category: GenreCategory,
        it: CatalogItemEntity,
    ): Boolean =
        AdultContentPolicy.isAdult(
            it,
            category.category.name,
        )

    // Maps a free-form (Portuguese or English) category name to the canonical genres it mentions.
    private fun genresFromCategoryName(name: String): LinkedHashSet<String> {
        // Category names are normalized the same way as genre strings, so accented and plain
        // spellings match the same needles.
        val normalized = normalizeGenre(name)
        val tokens = LinkedHashSet<String>()
        if (normalized.genreMatches("acao", "action")) tokens.add("action")
        if (normalized.genreMatches("aventura", "adventure")) tokens.add("adventure")
        if (normalized.genreMatches("animacao", "animation", "anime")) tokens.add("animation")
        if (normalized.genreMatches("biografia", "biography")) tokens.add("biography")
        if (normalized.genreMatches("comedia", "comedy")) tokens.add("comedy")
        if (normalized.genreMatches("crime")) tokens.add("crime")
        if (normalized.genreMatches("documentario", "documentary")) tokens.add("documentary")
        if (normalized.genreMatches("drama")) tokens.add("drama")
        if (normalized.genreMatches("esporte", "sport")) tokens.add("sport")
        if (normalized.genreMatches("familia", "family")) tokens.add("family")
        if (normalized.genreMatches("fantasia", "fantasy")) tokens.add("fantasy")
        if (normalized.genreMatches("ficcao cientifica", "science fiction", "sci-fi", "sci fi")) tokens.add("sci-fi")
        if (normalized.genreMatches("guerra", "war")) tokens.add("war")
        if (normalized.genreMatches("historia", "history")) tokens.add("history")
        if (normalized.genreMatches("terror", "horror")) tokens.add("horror")
        if (normalized.genreMatches("misterio", "mystery")) tokens.add("mystery")
        if (normalized.genreMatches("musical", "musica", "music")) tokens.add("music")
        if (normalized.genreMatches("romance")) tokens.add("romance")
        if (normalized.genreMatches("suspense", "thriller")) tokens.add("thriller")
        if (normalized.genreMatches("faroeste", "western")) tokens.add("western")
        return tokens
    }

    // Matching is by substring, not whole word, so "Comédia Romântica" normalizes to "comedia
    // romantica" and yields only "comedy", because "romantica" does not contain "romance".
    private fun String.genreMatches(vararg needles: String): Boolean = needles.any { contains(it) }

    private suspend fun fetchExternalMetadataBatch(items: List<CatalogItemEntity>): Map<String, MetadataItemDto> {
        if (items.isEmpty()) return emptyMap()
        // A missing or blank token skips the network call and returns an empty map.
        val token =
            bearerTokenProvider()
                ?.takeIf(String::isNotBlank)
                ?: return emptyMap()
        val request =
            MetadataBatchRequest(
                items
                    .take(20)
                    .map { item ->
                        MetadataLookupItem(
                            key = item.key,
                            type = item.type,
                            title = item.title,
                            year = item.releaseYear,
                        )
                    },
            )
        return runCatching {
            metadataApi.mediaMetadata(
                authorization = "Bearer $token",
                body = request,
            )
        }
            // Cancellation must propagate; any other failure yields an empty result.
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
            ?.takeIf(MetadataBatchResponse::ok)
            ?.items
            ?.asSequence()
            ?.filter { it.found && it.key.isNotBlank() }
            ?.associateBy(MetadataItemDto::key)
            .orEmpty()
    }

    private fun genreTokens(raw: String): LinkedHashSet<String> {
        if (raw.isBlank()) return linkedSetOf()
        return raw
            .split(Regex("[,/|;&]+"))
            .map(::normalizeGenre)
            .filter(String::isNotBlank)
            .mapTo(linkedSetOf(), ::canonicalGenre)
    }

    // NFD splits accented letters into base plus combining mark, the marks are then removed
    // ("Ação" becomes "acao"), and Locale.ROOT keeps lowercasing independent of the device locale.
    private fun normalizeGenre(value: String): String =
        Normalizer
            .normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
            .trim()

    // Values must match exactly here, unlike genresFromCategoryName, and unknown genres pass
    // through unchanged in their normalized form.
    private fun canonicalGenre(value: String): String =
        when (value) {
            "acao", "action" -> "action"
            "adventure", "aventura" -> "adventure"
            "animacao", "animation", "anime" -> "animation"
            "biografia", "biography" -> "biography"
            "comedia", "comedy" -> "comedy"
            "crime" -> "crime"
            "documentario", "documentary" -> "documentary"
            "drama" -> "drama"
            "familia", "family" -> "family"
            "fantasia", "fantasy" -> "fantasy"
            "ficcao cientifica", "science fiction", "sci fi", "sci-fi" -> "sci-fi"
            "guerra", "war" -> "war"
            "historia", "history" -> "history"
            "misterio", "mystery" -> "mystery"
            "musical", "musica", "music" -> "music"
            "romance" -> "romance"
            "suspense", "thriller" -> "thriller"
            "faroeste", "western" -> "western"
            "terror", "horror" -> "horror"
            "esporte", "esportes", "sport", "sports" -> "sport"
            else -> value
        }

    // Clearing the sign bit keeps the result in 0..Int.MAX_VALUE without abs() overflow, for
    // example a hash of -1 becomes 2147483647 and Int.MIN_VALUE becomes 0.
    internal fun stablePositiveHash(value: String): Int = value.hashCode() and Int.MAX_VALUE

    companion object
}
