package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.movieIdentity
import br.com.torrevia.iptv.core.network.MetadataBatchRequest
import br.com.torrevia.iptv.core.network.MetadataItemDto
import br.com.torrevia.iptv.core.network.MetadataLookupItem
import br.com.torrevia.iptv.core.network.TorreViaApi
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val db: TorreViaDatabase,
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?,
) {
    companion object

    suspend fun actorMovies(personId: Int): List<CatalogItemEntity> = withContext(Dispatchers.IO) {
        // Without a usable token the API is never called and no movies are returned.
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return@withContext emptyList()
        val response = getExtrasApi().actorMovies("Bearer $token", personId)
        check(response.ok) { "Não foi possível carregar os filmes do ator." }
        val adultCategoryIds = db.categoryDao().all("movie")
            .filter(AdultContentPolicy::isAdult)
            .map { it.id }
            .toSet()
        // Both title and original title are keyed with the year, so a local copy listed under
        // either name still matches.
        val expected = response.movies
            .flatMap { movie ->
                listOf(movie.title, movie.originalTitle)
                    .filter(String::isNotBlank)
                    .map { movieIdentity(it, movie.year) }
            }
            .toSet()
        db.catalogDao().allMovies()
            .filter { it.categoryId !in adultCategoryIds && !AdultContentPolicy.isAdult(it) }
            .filter { item ->
                listOf(item.title, item.originalTitle)
                    .filter(String::isNotBlank)
                    .any { movieIdentity(it, item.releaseYear) in expected }
            }
            .distinctBy { movieIdentity(it.title, it.releaseYear) }
    }

    // External metadata is only fetched when the provider's details are incomplete.
    private suspend fun mergeExternalMetadata(item: CatalogItemEntity, provider: MovieDetails): MovieDetails {
        if (
            validRating(provider.rating) &&
            !provider.plot.isNullOrBlank() &&
            !provider.cast.isNullOrBlank() &&
            !provider.backdrop.isNullOrBlank()
        ) return provider.copy(rating = normalizedRating(provider.rating))
        val external = fetchExternalMetadata(item) ?: return provider.copy(rating = normalizedRating(provider.rating))
        // The IMDb rating is preferred and the generic rating is used only when it is blank.
        val rating = normalizedRating(external.imdbRating.ifBlank { external.rating })
        if (validRating(rating)) {
            // A failed database write is ignored so the page cache and the returned details still
            // get the new rating.
            runCatching { db.catalogDao().updateRating(item.key, rating) }
            applyRatingsToPageCache(mapOf(item.key to rating))
        }
        // Each field takes the provider value first, then the external one, then the stored
        // item's.
        val title = provider.title.ifBlank { external.title.ifBlank { item.title } }
        val poster = provider.poster.ifBlank { external.poster.ifBlank { item.poster } }
        val backdrop = provider.backdrop.ifBlank { external.backdrop.ifBlank { item.backdrop } }
        val plot = provider.plot.ifBlank { external.synopsis }
        val finalRating = if (validRating(rating)) rating else normalizedRating(provider.rating)
        val year = provider.year.ifBlank { external.year.ifBlank { item.releaseYear } }
        val duration = provider.duration.ifBlank { external.duration }
        val genre = provider.genre.ifBlank { external.genre }
        val director = provider.director.ifBlank { external.director }
        val cast = provider.cast.ifBlank { external.cast }
        return provider.copy(
            title = title,
            poster = poster,
            backdrop = backdrop,
            plot = plot,
            rating = finalRating,
            year = year,
            duration = duration,
            genre = genre,
            director = director,
            cast = cast,
        )
    }

    private suspend fun fetchExternalMetadata(item: CatalogItemEntity): MetadataItemDto? {
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            metadataApi.mediaMetadata(
                authorization = "Bearer $token",
                request = MetadataBatchRequest(
                    listOf(MetadataLookupItem(item.key, item.type, item.title, item.releaseYear)),
                ),
            )
        }.onFailure { if (it is CancellationException) throw it }
            .getOrNull()?.items?.firstOrNull { it.key == item.key && it.found }
    }
}
