package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// Catalog lookups for paged lists and special items, plus cached movie and series details
// with their classification refresh.
class CatalogRepository(
    private val db: TorreViaDatabase,
    private val xtream: XtreamCatalogClient,
) {
    private val firstPageRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    private val movieDetailsRam = ConcurrentHashMap<String, MovieDetails>()
    private val seriesDetailsRam = ConcurrentHashMap<String, MovieDetails>()
    private val firstPageRamOrder = ConcurrentLinkedQueue<String>()
    private val movieDetailsRamOrder = ConcurrentLinkedQueue<String>()
    private val seriesDetailsRamOrder = ConcurrentLinkedQueue<String>()
    private val _catalogRevision = MutableStateFlow(0L)
    private val specialMoviesRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()

    suspend fun allLiveChannels(): List<CatalogItemEntity> = db.catalogDao().allLiveChannels()

    suspend fun page(type: String, categoryId: String, page: Int, pageSize: Int = 80): List<CatalogItemEntity> {
        val cacheKey = "$type:$categoryId:$page:$pageSize"
        // Only page 0 is ever stored, so later pages always go to the database.
        firstPageRam[cacheKey]?.let { return it }

        // The offset is page * pageSize; page 2 with the default 80 reads rows 160 to 239.
        val loaded = db.catalogDao().page(type, categoryId, pageSize, page * pageSize)
        if (page == 0) {
            putBoundedRam(firstPageRam, firstPageRamOrder, cacheKey, loaded, 12)
        }
        return loaded
    }

    suspend fun specialMovieItems(route: AppRoute): List<CatalogItemEntity> =
        specialItems(type = "movie", route = route)

    suspend fun specialSeriesItems(route: AppRoute): List<CatalogItemEntity> =
        specialItems(type = "series", route = route)

    private suspend fun specialItems(type: String, route: AppRoute): List<CatalogItemEntity> = withContext(Dispatchers.IO) {
        // Classification runs before the cache lookup, so a change clears stale special lists
        // before one is returned.
        prepareStoredClassification()
        // Routes without a special flag get an empty list, which is not cached.
        val flag = route.specialFlag() ?: return@withContext emptyList()
        val cacheKey = "special:$type:$flag"
        specialMoviesRam[cacheKey]?.let { return@withContext it }

        val dao = db.catalogDao()
        val loaded = when (route) {
            is AppRoute.MoviesGenre ->
                if (route.genreId == "all") dao.allMovies().filter { it.hasSpecialFlag(flag) }
                else dao.moviesByCategory(route.categoryId).filter { it.hasSpecialFlag(flag) }
            is AppRoute.SeriesGenre ->
                if (route.genreId == "all") dao.allSeries().filter { it.hasSpecialFlag(flag) }
                else dao.seriesByCategory(route.categoryId).filter { it.hasSpecialFlag(flag) }
            else -> emptyList()
        }
        // This cache has no size bound; it is emptied only when classification reports a change.
        specialMoviesRam[cacheKey] = loaded
        loaded
    }

    // Classifies the stored catalog; when anything changed, the special-item cache is dropped
    // and the catalog revision is bumped.
    private suspend fun prepareStoredClassification() {
        if (xtream.classifyStoredCatalog()) {
            specialMoviesRam.clear()
            _catalogRevision.value = _catalogRevision.value + 1
        }
    }

    suspend fun movieDetails(provisioning: IptvProvisioning, item: CatalogItemEntity): MovieDetails {
        movieDetailsRam[item.key]?.let { cached ->
            if (cached.backdrop.isNotBlank()) return cached
            return mergeExternalMetadata(item, cached).also { details ->
                putBoundedRam(movieDetailsRam, movieDetailsRamOrder, item.key, details, maxEntries = 24)
            }
        }
        val providerDetails = runCatching { xtream.fetchMovieDetails(provisioning, item) }.getOrElse {
            // runCatching also catches cancellation; rethrowing keeps a cancelled coroutine from
            // turning into a fallback result.
            if (it is CancellationException) throw it
            // On a provider failure, details are built from the list item so the screen still has
            // title, art and rating.
            MovieDetails(
                id = item.id,
                title = item.title,
                poster = item.poster,
                backdrop = item.backdrop,
                rating = item.rating,
                releaseYear = item.releaseYear,
            )
        }
        val details = mergeExternalMetadata(item, providerDetails).also {
            // Classification is refreshed only when details are not already cached.
            refreshClassificationFromDetails(item, it)
            putBoundedRam(movieDetailsRam, movieDetailsRamOrder, item.key, it, maxEntries = 24)
        }
        return details
    }

    suspend fun seriesDetails(provisioning: IptvProvisioning, item: CatalogItemEntity): MovieDetails {
        // Unlike movies, a cached series entry is returned as is, even with a blank backdrop.
        seriesDetailsRam[item.key]?.let { return it }
        return runCatching { xtream.fetchSeriesDetails(provisioning, item) }
            .getOrElse {
                if (it is CancellationException) throw it
                MovieDetails(
                    id = item.id,
                    title = item.title,
                    poster = item.poster,
                    backdrop = item.backdrop,
                    rating = item.rating,
                    releaseYear = item.releaseYear,
                )
            }
            .let { providerDetails ->
                mergeExternalMetadata(item, providerDetails).also {
                    refreshClassificationFromDetails(item, it)
                    putBoundedRam(seriesDetailsRam, seriesDetailsRamOrder, item.key, it, maxEntries = 24)
                }
            }
    }

    private suspend fun refreshClassificationFromDetails(item: CatalogItemEntity, details: MovieDetails) {
        val dao = db.catalogDao()
        // An item no longer in the database leaves the caches untouched.
        val current = dao.findByKey(item.key) ?: return
        val changed = xtream.storeClassificationMetadata(current, details.genre)
        // Stored flags that differ from the caller's copy also force invalidation, even if nothing
        // new was stored.
        if (changed || current.specialFlags != item.specialFlags) {
            specialMoviesRam.clear()
            _catalogRevision.value = _catalogRevision.value + 1
        }
    }

    companion object
}
