package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.CastMember
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.network.MetadataBatchRequest
import br.com.torrevia.iptv.core.network.MetadataLookupItem
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

class CatalogRepository(
    @PublishedApi internal val db: TorreViaDatabase,
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?
) {
    private val movieDetailsRam = ConcurrentHashMap<String, MovieDetails>()
    private val movieDetailsRamOrder = ConcurrentLinkedQueue<String>()

    // Cliente próprio para extras: timeouts mais longos e sem nova tentativa em falha de conexão.
    private val extrasApi: TorreViaApi by lazy {
        NetworkFactory.api(
            NetworkFactory.okHttp().newBuilder()
                .readTimeout(75, TimeUnit.SECONDS)
                .callTimeout(85, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
        )
    }

    /**
     * Busca avaliações para até 20 filmes/séries que ainda não têm avaliação válida.
     * Persiste só [rating] de cada item encontrado e atualiza o cache de páginas.
     */
    suspend fun enrichRatings(items: List<CatalogItemEntity>): Map<String, String> {
        // Without a non-blank token nothing is requested and an empty map is returned.
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return emptyMap()
        // Only movies and series without a valid rating are sent, one per key, at most 20 per
        // request.
        val candidates = items
            .asSequence()
            .filter { it.type == "movie" || it.type == "series" }
            .filterNot { validRating(it.rating) }
            .distinctBy { it.key }
            .take(20)
            .toList()
        if (candidates.isEmpty()) return emptyMap()
        // Any exception from the batch call becomes null and ends in an empty map.
        val response = runCatching {
            metadataApi.mediaMetadata("Bearer $token", MetadataBatchRequest(
                items = candidates.map {
                    MetadataLookupItem(
                        key = it.key,
                        type = it.type,
                        title = it.title,
                        year = it.releaseYear
                    )
                }
            ))
        }.getOrNull()
        if (response?.ok != true) return emptyMap()
        val ratings = LinkedHashMap<String, String>()
        response.items.forEach { dto ->
            val rating = dto.imdbRating.ifBlank { dto.rating }.trim()
            if (dto.key.isNotBlank() && validRating(rating)) {
                ratings.put(dto.key, rating)
                // A failed database write is ignored; the rating still stays in the returned map
                // and is applied to the page cache.
                runCatching { db.catalogDao().updateRating(dto.key, rating) }
            }
        }
        if (ratings.isNotEmpty()) applyRatingsToPageCache(ratings)
        return ratings
    }

    suspend fun movieExtras(item: CatalogItemEntity, details: MovieDetails): MovieDetails {
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return details
        // Unlike enrichRatings, this call is not wrapped in runCatching, so network or parse
        // exceptions reach the caller.
        val response = extrasApi.movieExtras("Bearer $token", MetadataLookupItem(
            key = item.key,
            type = "movie",
            title = item.title,
            year = item.releaseYear
        ))
        if (!response.ok) return details
        val cast = response.castMembers
            .filter { it.id > 0 && it.name.isNotBlank() }
            .take(12)
            .map { CastMember(id = it.id, name = it.name, character = it.character, photoUrl = it.photoUrl) }
        val enriched = details.copy(
            castMembers = cast,
            trailerUrl = response.trailerUrl.ifBlank { details.trailerUrl }
        )
        putBoundedRam(movieDetailsRam, movieDetailsRamOrder, item.key, enriched, 24)
        return enriched
    }

    companion object
}
