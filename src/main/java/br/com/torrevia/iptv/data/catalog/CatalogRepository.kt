package br.com.torrevia.iptv.data.catalog

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.FavoriteEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.CastMember
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.model.movieIdentity
import br.com.torrevia.iptv.core.network.DistributedPreviewClaimRequest
import br.com.torrevia.iptv.core.network.DistributedPreviewClaimResponse
import br.com.torrevia.iptv.core.network.DistributedPreviewUploadResponse
import br.com.torrevia.iptv.core.network.MetadataBatchRequest
import br.com.torrevia.iptv.core.network.MetadataBatchResponse
import br.com.torrevia.iptv.core.network.MetadataItemDto
import br.com.torrevia.iptv.core.network.MetadataLookupItem
import br.com.torrevia.iptv.core.network.NetworkFactory
import br.com.torrevia.iptv.core.network.SeekPreviewRequest
import br.com.torrevia.iptv.core.network.SeekPreviewResponse
import br.com.torrevia.iptv.core.network.TorreViaApi
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import coil.request.ImageRequest
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Dependencies: the Room database, the Xtream client used for provider calls and classification,
 * preferences holding sync markers and live favourites, the metadata API, and a token provider
 * that is read afresh on every remote call.
 */
class CatalogRepository(
    internal val db: TorreViaDatabase,
    private val xtream: XtreamCatalogClient,
    private val prefs: SharedPreferences,
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?,
) {
    /**
     * Serialises runInitialSync and syncIfNeeded so only one xtream.syncAll runs at a time. The
     * preference writes and cache clearing that follow a sync happen under the same lock.
     */
    private val syncMutex = Mutex()
    /**
     * First pages keyed by type:category:page:pageSize. Only page 0 is stored, capped at 12
     * entries, and applyRatingsToPageCache patches ratings in place.
     */
    private val firstPageRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    /**
     * Merged movie details by item key, capped at 24. movieExtras overwrites an entry with cast
     * and trailer added.
     */
    private val movieDetailsRam = ConcurrentHashMap<String, MovieDetails>()
    private val seriesDetailsRam = ConcurrentHashMap<String, MovieDetails>()
    /**
     * Related-movie lists keyed by item key, sorted genres and limit, capped at
     * GENRE_RELATED_RAM_CAP.
     */
    private val genreRelatedRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    /**
     * Current programme per channel key (the id, or the EPG channel id when the id is blank),
     * capped at 128. cachedCurrentEpg drops ended entries when it reads them.
     */
    private val epgRam = ConcurrentHashMap<String, EpgNow>()
    /**
     * Upcoming programmes per channel key, capped at 64.
     */
    private val epgScheduleRam = ConcurrentHashMap<String, List<EpgNow>>()
    /**
     * Each queue holds its map's keys in first-insertion order, and putBoundedRam polls from the
     * head to evict. A key that is rewritten later keeps its original place. Example: with a cap
     * of 12, inserting a 13th new key removes the oldest inserted one.
     */
    private val firstPageRamOrder = ConcurrentLinkedQueue<String>()
    private val movieDetailsRamOrder = ConcurrentLinkedQueue<String>()
    private val seriesDetailsRamOrder = ConcurrentLinkedQueue<String>()
    private val genreRelatedRamOrder = ConcurrentLinkedQueue<String>()
    private val epgRamOrder = ConcurrentLinkedQueue<String>()
    private val epgScheduleRamOrder = ConcurrentLinkedQueue<String>()
    /**
     * Sync progress for the UI. Both sync paths emit running percentages, then 100 on success or
     * the state built by publishSyncFailure.
     */
    private val _syncState = MutableStateFlow(CatalogSyncState())
    val syncState: StateFlow<CatalogSyncState> = _syncState.asStateFlow()

    /** Incrementa quando o catálogo no Room muda. */
    internal val _catalogRevision = MutableStateFlow(0L)
    val catalogRevision: StateFlow<Long> = _catalogRevision.asStateFlow()
    /**
     * Loaded once from the stored string set at construction. toggleLiveFavorite updates this flow
     * first and then writes the preference asynchronously.
     */
    private val _liveFavoriteKeys = MutableStateFlow(prefs.getStringSet(KEY_LIVE_FAVORITES, emptySet()).orEmpty().toSet())
    val liveFavoriteKeys: StateFlow<Set<String>> = _liveFavoriteKeys.asStateFlow()

    /**
     * Mirrors the stored provisioning version and is set after each successful sync. It starts at
     * -1 when nothing has been stored.
     */
    @Volatile
    private var syncedProvisioningVersion: Long = prefs.getLong(KEY_VERSION, -1L)
    /**
     * Guards the refresh of popularSearchCache so concurrent callers do not each hit the API. The
     * two cache fields are volatile because the fast path reads them without the lock.
     */
    private val popularSearchMutex = Mutex()
    @Volatile
    private var popularSearchCache: List<CatalogItemEntity> = emptyList()
    @Volatile
    private var popularSearchCacheAt: Long = 0L
    /**
     * Unbounded. It is cleared whenever stored classification changes and by
     * clearBoundedRamCaches.
     */
    internal val specialMoviesRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()

    /**
     * Runs fire-and-forget resume-frame uploads on the IO dispatcher. SupervisorJob keeps one
     * failed upload from cancelling the others.
     */
    private val resumeUploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Grava no cache limitado; ao passar de [maxEntries], descarta as chaves mais antigas. */
    private fun <V : Any> putBoundedRam(
        cache: ConcurrentHashMap<String, V>,
        order: ConcurrentLinkedQueue<String>,
        key: String,
        value: V,
        maxEntries: Int,
    ) {
        // put returns null only for a new key, so each key is queued once. Overwriting a key
        // leaves its queue position unchanged.
        val previous = cache.put(key, value)
        if (previous == null) order.offer(key)
        // Evicts the oldest-queued keys until the map is within the cap. The null check ends the
        // loop if the queue runs dry while the map is still over.
        while (cache.size > maxEntries) {
            val evict = order.poll() ?: break
            cache.remove(evict)
        }
    }

    private fun <V : Any> removeRam(
        cache: ConcurrentHashMap<String, V>,
        order: ConcurrentLinkedQueue<String>,
        key: String,
    ) {
        // The key also leaves the queue, so a later re-add is queued fresh and a stale queue entry
        // cannot evict the new value.
        cache.remove(key)
        order.remove(key)
    }

    private fun clearFirstPageRam() {
        firstPageRam.clear()
        firstPageRamOrder.clear()
    }

    /**
     * Called after each successful sync. popularSearchCache is not cleared here and keeps its own
     * five-minute expiry.
     */
    private fun clearBoundedRamCaches() {
        clearFirstPageRam()
        movieDetailsRam.clear()
        movieDetailsRamOrder.clear()
        seriesDetailsRam.clear()
        seriesDetailsRamOrder.clear()
        genreRelatedRam.clear()
        genreRelatedRamOrder.clear()
        epgRam.clear()
        epgRamOrder.clear()
        epgScheduleRam.clear()
        epgScheduleRamOrder.clear()
        specialMoviesRam.clear()
    }

    fun categories(type: String): Flow<List<CategoryEntity>> = db.categoryDao().observe(type)

    fun recent(type: String, limit: Int = 20): Flow<List<CatalogItemEntity>> = db.catalogDao().observeRecent(type, limit)

    /**
     * A Room flow of a category's first items. Unlike page(), it does not go through firstPageRam.
     */
    fun firstPage(type: String, categoryId: String, limit: Int = 80): Flow<List<CatalogItemEntity>> =
        db.catalogDao().observeFirstPage(type, categoryId, limit)

    /** Itens em progresso para continuar assistindo, até [limit] entradas. */
    fun continueWatching(limit: Int = 20): Flow<List<WatchProgressEntity>> {
        // Limits below 1 are raised to 1, and the upstream work runs on Dispatchers.Default.
        val take = limit.coerceAtLeast(1)
        return ContinueWatchingFlow(db.progressDao().observeContinueWatchingCandidates(), this, take)
            .flowOn(Dispatchers.Default)
    }

    /** Histórico, até [limit] entradas. */
    fun history(limit: Int = 100): Flow<List<WatchProgressEntity>> = db.progressDao().observeHistory(limit)

    /** Remove as linhas de histórico gravadas para canais ao vivo. */
    suspend fun purgeLiveHistoryRows() {
        db.progressDao().deleteLiveRows()
    }

    suspend fun clearHistory() {
        db.progressDao().clearAll()
    }

    fun favorites(): Flow<List<FavoriteEntity>> = db.favoriteDao().observeSafe()

    /**
     * Returns an empty string until rememberLastLiveChannel has stored a value; lastLiveCategoryId
     * behaves the same way.
     */
    fun lastLiveChannelKey(): String = prefs.getString(KEY_LAST_LIVE_CHANNEL_KEY, "").orEmpty()

    fun lastLiveCategoryId(): String = prefs.getString(KEY_LAST_LIVE_CATEGORY_ID, "").orEmpty()

    fun rememberLastLiveChannel(channel: CatalogItemEntity) {
        // Only live channels with a key are remembered. The channel key and its category id are
        // written in one edit.
        if (channel.type != "live" || channel.key.isBlank()) return
        prefs.edit()
            .putString(KEY_LAST_LIVE_CHANNEL_KEY, channel.key)
            .putString(KEY_LAST_LIVE_CATEGORY_ID, channel.categoryId)
            .apply()
    }

    fun isLiveFavorite(key: String): Boolean = _liveFavoriteKeys.value.contains(key)

    /**
     * Returns true when the item is a favourite after the toggle. SharedPreferences receives a
     * fresh HashSet, not the set held by the flow.
     */
    fun toggleLiveFavorite(item: CatalogItemEntity): Boolean {
        val current = _liveFavoriteKeys.value
        val updated = if (current.contains(item.key)) current - item.key else current + item.key
        _liveFavoriteKeys.value = updated
        prefs.edit().putStringSet(KEY_LIVE_FAVORITES, HashSet(updated)).apply()
        return updated.contains(item.key)
    }

    suspend fun liveFavoriteItems(): List<CatalogItemEntity> {
        val keys = _liveFavoriteKeys.value.toList()
        // Keys with no catalog row, or whose row is not live, are dropped below. The rest are
        // ordered by lowercased title.
        if (keys.isEmpty()) return emptyList()
        return db.catalogDao().findByKeys(keys)
            .asSequence()
            .filter { it.type == "live" }
            .sortedBy { it.title.lowercase() }
            .toList()
    }

    suspend fun progress(key: String): WatchProgressEntity? = db.progressDao().find(key)

    /** Uma consulta em lote para mapear progressos por chave de conteúdo. */
    suspend fun progress(keys: Collection<String>): Map<String, WatchProgressEntity> {
        // Empty input skips the query, and duplicate keys are collapsed before the lookup.
        if (keys.isEmpty()) return emptyMap()
        return db.progressDao().findAll(keys.distinct()).associateBy { it.contentKey }
    }

    suspend fun progressDisplayPoster(row: WatchProgressEntity): String? {
        // Same rule as progressDisplayPosters, for one row at one query per call. Non-episodes and
        // episodes without a series id keep their own poster.
        if (row.contentType != "episode" || row.seriesId.isBlank()) return row.poster
        val mainPoster = db.catalogDao().findById("series", row.seriesId)?.poster?.takeIf { it.isNotBlank() }
        return mainPoster ?: row.poster
    }

    // Episodes show their series poster when the catalog has a non-blank one, otherwise their own.
    suspend fun progressDisplayPosters(rows: List<WatchProgressEntity>): Map<String, String> {
        if (rows.isEmpty()) return emptyMap()
        val seriesIds = rows.asSequence()
            .filter { it.contentType == "episode" && it.seriesId.isNotBlank() }
            .map { it.seriesId }
            .distinct()
            .toList()
        // One query fetches the posters for all distinct series ids. Rows whose series is missing
        // from the catalog keep their own poster below.
        val seriesPosters = if (seriesIds.isEmpty()) emptyMap() else
            db.catalogDao().findByIds("series", seriesIds).associate { it.id to it.poster }
        return rows.associate { p ->
            val posterFromCatalog = if (p.contentType == "episode" && p.seriesId.isNotBlank())
                seriesPosters[p.seriesId]?.takeIf { it.isNotBlank() } ?: p.poster
            else p.poster
            p.contentKey to posterFromCatalog
        }
    }

    suspend fun isFavorite(key: String): Boolean = db.favoriteDao().exists(key)

    suspend fun toggleFavorite(item: CatalogItemEntity, isAdult: Boolean): Boolean {
        // Returns true when the item was added and false when it was removed. The adult flag and
        // timestamp are only stored on insert.
        val exists = db.favoriteDao().exists(item.key)
        if (exists) db.favoriteDao().delete(item.key)
        else db.favoriteDao().upsert(
            FavoriteEntity(item.key, item.type, item.id, item.title, item.poster, item.categoryId, item.containerExt, isAdult, System.currentTimeMillis())
        )
        return !exists
    }

    suspend fun categoryName(type: String, id: String): String = db.categoryDao().find(type, id)?.name.orEmpty()

    suspend fun findById(type: String, id: String): CatalogItemEntity? = db.catalogDao().findById(type, id)

    suspend fun findByKey(key: String): CatalogItemEntity? = db.catalogDao().findByKey(key)

    suspend fun search(query: String, limit: Int = 100): List<CatalogItemEntity> {
        // A blank query returns nothing without touching the database. Any other query is trimmed
        // before searchVod.
        if (query.isBlank()) return emptyList()
        return db.catalogDao().searchVod(query.trim(), limit)
    }

    // Cache simples para a busca popular, válido por 5 minutos

    /**
     * Retorna os itens populares encontrados no catálogo local; em caso de falha
     * ou resposta vazia, devolve o último cache disponível.
     */
    suspend fun popularSearch(limit: Int = 12, forceRefresh: Boolean = false): List<CatalogItemEntity> {
        // The limit is clamped to 1..30, so 50 becomes 30 and 0 becomes 1.
        val safeLimit = limit.coerceIn(1, 30)
        val now = System.currentTimeMillis()
        // Fast path outside the lock. The same test runs again inside, because another caller may
        // have refreshed the cache while this one waited.
        if (!forceRefresh && popularSearchCache.isNotEmpty() && (now - popularSearchCacheAt) < 300_000L) {
            return popularSearchCache.take(safeLimit)
        }
        return popularSearchMutex.withLock {
            val now2 = System.currentTimeMillis()
            if (!forceRefresh && popularSearchCache.isNotEmpty() && (now2 - popularSearchCacheAt) < 300_000L) {
                return@withLock popularSearchCache.take(safeLimit)
            }
            // The old cache is the fallback for every failure below: no token, a thrown call, a
            // not-ok response or no matches.
            val snapshot = popularSearchCache
            val accessToken = bearerTokenProvider()?.takeIf { it.isNotBlank() }
                ?: return@withLock snapshot.take(safeLimit)
            val response = try {
                // At least ten entries are requested, so small limits still have ten candidates to
                // try against the local catalog.
                metadataApi.searchPopular(
                    bearerToken = "Bearer $accessToken",
                    limit = maxOf(safeLimit, 10),
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the caller's coroutine stops instead of receiving
                // the stale cache.
                throw e
            } catch (_: Throwable) {
                return@withLock snapshot.take(safeLimit)
            }
            if (!response.ok) {
                return@withLock snapshot.take(safeLimit)
            }
            // Keyed by catalog key and ordered by insertion, so results keep popularity order and
            // a title matched by two entries appears once.
            val resolved = LinkedHashMap<String, CatalogItemEntity>()
            for (item in response.items.sortedByDescending { it.opens }) {
                // Series match by key first, then by exact title among up to 30 search hits, then
                // by the first series hit. Movies have no loose last step, and other content types
                // never match.
                val type = item.contentType.lowercase()
                val key = item.contentKey?.takeIf { it.isNotBlank() }
                // Primeiro pela chave; se não houver correspondência, pelo título
                val matched = when (type) {
                    "series" -> key?.let { db.catalogDao().findByKey(it) }?.takeIf { it.type == "series" }
                        ?: db.catalogDao().searchVod(item.title, 30).firstOrNull { it.type == "series" && it.title.equals(item.title, ignoreCase = true) }
                        ?: db.catalogDao().searchVod(item.title, 30).firstOrNull { it.type == "series" }
                    "movie" -> key?.let { db.catalogDao().findByKey(it) }?.takeIf { it.type == "movie" }
                        ?: db.catalogDao().searchVod(item.title, 20).firstOrNull { it.type == "movie" && it.title.equals(item.title, ignoreCase = true) }
                    else -> null
                }
                if (matched != null) {
                    resolved.putIfAbsent(matched.key, matched)
                }
                // Stops once safeLimit distinct items are resolved, so the rest of the response
                // costs no queries.
                if (resolved.size >= safeLimit) {
                    break
                }
            }
            val values = resolved.values.toList()
            // Only a non-empty result replaces the cache and its timestamp. The cache then holds
            // at most this call's safeLimit items, so a larger limit within five minutes still
            // gets that many.
            if (values.isNotEmpty()) {
                popularSearchCache = values
                popularSearchCacheAt = now2
                return@withLock values.take(safeLimit)
            }
            // When nothing matched, the previous cache is returned without changing its age.
            snapshot.take(safeLimit)
        }
    }

    // Catalog lookups for paged lists and special items, plus cached movie and series details
    // with their classification refresh.
    suspend fun allLiveChannels(): List<CatalogItemEntity> = db.catalogDao().allLiveChannels()

    suspend fun page(type: String, categoryId: String, page: Int, pageSize: Int = 80): List<CatalogItemEntity> {
        // The page size is part of the key, so the same page requested at another size is a
        // separate entry.
        val cacheKey = "$type:$categoryId:$page:$pageSize"
        firstPageRam[cacheKey]?.let { return it }

        // Offset is page * pageSize; for example, page 2 at size 80 reads rows 160 to 239.
        val loaded = db.catalogDao().page(type, categoryId, pageSize, page * pageSize)
        // Only page 0 is cached, so later pages always read Room.
        if (page == 0) {
            putBoundedRam(firstPageRam, firstPageRamOrder, cacheKey, loaded, 12)
        }
        return loaded
    }

    suspend fun specialMovieItems(route: AppRoute): List<CatalogItemEntity> =
        specialItems(type = "movie", route = route)

    suspend fun specialSeriesItems(route: AppRoute): List<CatalogItemEntity> =
        specialItems(type = "series", route = route)

    // Classifies the stored catalog; when anything changed, the special-item cache is dropped
    // and the catalog revision is bumped.
    private suspend fun prepareStoredClassification() {
        if (xtream.classifyStoredCatalog()) {
            specialMoviesRam.clear()
            // Bumping the revision signals collectors of catalogRevision that lists built on the
            // old classification are out of date.
            _catalogRevision.value = _catalogRevision.value + 1
        }
    }

    suspend fun movieDetails(provisioning: IptvProvisioning, item: CatalogItemEntity): MovieDetails {
        // A cached entry with a backdrop is returned as is. One without a backdrop is merged again
        // so a metadata lookup can fill it, and the result is stored back.
        movieDetailsRam[item.key]?.let { cached ->
            if (cached.backdrop.isNotBlank()) return cached
            return mergeExternalMetadata(item, cached).also { details ->
                putBoundedRam(movieDetailsRam, movieDetailsRamOrder, item.key, details, maxEntries = 24)
            }
        }
        // Any provider failure other than cancellation degrades to details built from the catalog
        // row, so callers still get title, poster, backdrop, rating and year.
        val providerDetails = runCatching { xtream.fetchMovieDetails(provisioning, item) }.getOrElse {
            if (it is CancellationException) throw it
            MovieDetails(
                id = item.id,
                title = item.title,
                poster = item.poster,
                backdrop = item.backdrop,
                rating = item.rating,
                year = item.releaseYear,
            )
        }
        // Classification is refreshed from the merged genre before caching, so a genre that came
        // only from external metadata also counts.
        val details = mergeExternalMetadata(item, providerDetails).also {
            refreshClassificationFromDetails(item, it)
            putBoundedRam(movieDetailsRam, movieDetailsRamOrder, item.key, it, maxEntries = 24)
        }
        return details
    }

    suspend fun seriesDetails(provisioning: IptvProvisioning, item: CatalogItemEntity): MovieDetails {
        // Unlike movieDetails, any cached series entry is returned, even one without a backdrop.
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
                    year = item.releaseYear,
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
        // Works on the row as stored in Room. If the item is no longer stored, nothing is
        // refreshed.
        val current = dao.findByKey(item.key) ?: return
        val changed = xtream.storeClassificationMetadata(current, details.genre)
        // The revision also moves when the caller's copy has different special flags than the
        // stored row, so holders of an outdated copy get a change signal.
        if (changed || current.specialFlags != item.specialFlags) {
            specialMoviesRam.clear()
            _catalogRevision.value = _catalogRevision.value + 1
        }
    }

    /**
     * Recomendação por gênero usando o banco/cache local, completada por metadados externos em lotes.
     */
    suspend fun relatedMoviesByGenre(item: CatalogItemEntity, details: MovieDetails, limit: Int): List<CatalogItemEntity> {
        // Local ranking records: a category with the number of target genres its name mentions,
        // and an API-scored candidate with its sort keys.
        class GenreCategory(val category: CategoryEntity, val score: Int)
        class Scored(
            val item: CatalogItemEntity,
            val score: Int,
            val primaryGenreMatch: Boolean,
            val rating: Double,
            val tie: Int
        )

        // Genre order follows details.genre, so its first entry serves as the primary genre below.
        // Example: "Ação, Drama" gives {action, drama}.
        val targetGenres = genreTokens(details.genre)
        if (targetGenres.isEmpty() || limit <= 0) return emptyList()

        // The key combines the item key, the sorted genres and the limit, so a different genre
        // order in the details maps to the same entry.
        val ramKey = "${item.key}|${targetGenres.sorted().joinToString(",")}|$limit|v1081"
        genreRelatedRam[ramKey]?.let { return it }

        // Descobre gêneros existentes nas pastas do próprio sistema. Não depende da API de gêneros.
        val movieCategories = db.categoryDao().all("movie").asSequence().filterNot { it.adultContent }.toList()
        // Adult categories are excluded first. With no movie categories left there is nothing to
        // recommend.
        if (movieCategories.isEmpty()) return emptyList()

        // Each category scores by how many target genres its name mentions. Ties break on a hash
        // of item and category, so the order differs per item but repeats across calls.
        val scoredCategories = movieCategories
            .mapNotNull { category ->
                val matches = genresFromCategoryName(category.name).count { it in targetGenres }
                if (matches > 0) GenreCategory(category, matches) else null
            }
            .sortedWith(compareByDescending<GenreCategory> { it.score }.thenBy { stablePositiveHash("${item.key}|${it.category.id}") })

        // Collects results in insertion order, keyed by catalog key, so no title is added twice
        // across the three steps.
        val result = LinkedHashMap<String, CatalogItemEntity>()

        // 1) Primeiro usa gêneros reconhecidos no nome da categoria local.
        scoredCategories.forEachIndexed { index, genreCategory ->
            if (result.size >= limit) return@forEachIndexed
            val categoryId = genreCategory.category.id
            // Reads the first LINKEDED_PAGE_SIZE movies. Only a full first page triggers the
            // shifted read, since a shorter category has no later page.
            val firstPage = db.catalogDao().page("movie", categoryId, LINKEDED_PAGE_SIZE, 0)
            val shiftedPage = if (firstPage.size >= LINKEDED_PAGE_SIZE) {
                // Escolhe de forma estável uma das três primeiras páginas da categoria.
                val pageSlot = stablePositiveHash("${item.key}|$categoryId|$index") % 3
                db.catalogDao().page("movie", categoryId, LINKEDED_PAGE_SIZE, pageSlot * LINKEDED_PAGE_SIZE)
            } else {
                emptyList()
            }
            // An empty shifted page, from a category shorter than the chosen offset, falls back to
            // the first page. Rows from other categories are dropped, and the rest are ordered by
            // a stable per-item hash and added until the limit.
            shiftedPage.ifEmpty { firstPage }
                .asSequence()
                .filterNot { it.key == item.key }
                .filterNot { it.categoryId != genreCategory.category.id }
                .sortedBy { stablePositiveHash("${item.key}|${it.key}") }
                .forEach { candidate ->
                    if (result.size < limit && candidate.key !in result) result[candidate.key] = candidate
                }
        }

        // Step 1 alone filled the limit, so the result is cached without any API call.
        if (result.size >= limit) {
            val values = result.values.take(limit)
            putBoundedRam(genreRelatedRam, genreRelatedRamOrder, ramKey, values, GENRE_RELATED_RAM_CAP)
            return values
        }

        // 2) Se ainda faltar, tenta classificar candidatos já presentes no cache local com lotes externos.
        val seed = item.key.hashCode() and 0x7fffffff
        // Up to 40 candidates gathered across categories, 5 per page, excluding those step 1
        // already picked.
        val candidates = LinkedHashMap<String, CatalogItemEntity>()
        movieCategories
            .sortedBy { stablePositiveHash("${item.key}|${it.id}") }
            .forEachIndexed { index, category ->
                if (candidates.size >= 40) return@forEachIndexed
                // Varia a página inicial de cada categoria; a soma pode estourar e ficar negativa.
                val pageSlot = ((index * 7 + seed) % 4).coerceAtLeast(0)
                val shiftedPage = db.catalogDao().page("movie", category.id, CANDIDATE_PAGE_SIZE, pageSlot * CANDIDATE_PAGE_SIZE)
                // A category with fewer rows than the offset falls back to its first page.
                shiftedPage.ifEmpty { db.catalogDao().page("movie", category.id, CANDIDATE_PAGE_SIZE, 0) }
                    .asSequence()
                    .filterNot { it.key == item.key }
                    .filterNot { it.key in result }
                    .filterNot { it.categoryId != category.id }
                    .forEach { candidate ->
                        if (candidates.size < 40 && candidate.key !in candidates) candidates[candidate.key] = candidate
                    }
            }

        val primaryGenre = targetGenres.firstOrNull()
        val scored = ArrayList<Scored>()
        // At most two batches of 20 cover all 40 candidates. A candidate without metadata, without
        // a genre or without a shared genre is skipped.
        for (batch in candidates.values.toList().chunked(20).take(2)) {
            val metadata: Map<String, MetadataItemDto> = fetchExternalMetadataBatch(batch)
            for (candidate in batch) {
                val catalogMeta = metadata[candidate.key] ?: continue
                val genres = genreTokens(catalogMeta.genre)
                if (genres.isEmpty()) continue
                val overlap = genres.count { it in targetGenres }
                if (overlap <= 0) continue
                val rating = normalizedRating(catalogMeta.imdbRating.ifBlank { catalogMeta.rating })
                // A valid external rating is written to Room, with write failures ignored, and is
                // also set on the candidate's copy.
                if (validRating(rating)) {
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
            // The second batch is skipped once results plus scored candidates reach twice the
            // limit. Example: limit 6 with 2 results needs 10 scored.
            if (result.size + scored.size >= limit * 2) break
        }

        // Ranks by more shared genres, then by a primary-genre match, then by higher rating, then
        // by the stable tie hash.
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
            // Reads up to 30 rows from each matching category's first page, in step 1's category
            // order.
            scoredCategories.forEach { genreCategory ->
                if (result.size >= limit) return@forEach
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

        // A non-empty result clears the first-page cache, so later page() calls re-read Room and
        // pick up ratings written in step 2.
        if (result.isNotEmpty()) clearFirstPageRam()
        val values = result.values.toList().take(limit)
        // The result is cached even when it is shorter than the limit or empty.
        putBoundedRam(genreRelatedRam, genreRelatedRamOrder, ramKey, values, GENRE_RELATED_RAM_CAP)
        return values
    }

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
        collected: LinkedHashMap<String, CatalogItemEntity>,
        it: CatalogItemEntity,
    ): Boolean = collected.containsKey(it.key)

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
        collected: LinkedHashMap<String, CatalogItemEntity>,
        it: CatalogItemEntity,
    ): Boolean = collected.containsKey(it.key)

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
        // Matching is by substring on the accent-free lowercase name, so one name can yield
        // several genres. Example: "Ação e Aventura" becomes "acao e aventura", which gives
        // {action, adventure}; "Esportes" contains "esporte" and gives sport.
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

    /**
     * Plain substring test: any needle found anywhere in the receiver counts.
     */
    private fun String.genreMatches(vararg needles: String): Boolean = needles.any { contains(it) }

    private suspend fun fetchExternalMetadataBatch(items: List<CatalogItemEntity>): Map<String, MetadataItemDto> {
        // Returns an empty map for no items, no token, or a failed or not-ok call. Only found
        // entries with a key are kept, keyed by catalog key.
        if (items.isEmpty()) return emptyMap()
        val token =
            bearerTokenProvider()
                ?.takeIf(String::isNotBlank)
                ?: return emptyMap()
        // Only the first 20 items are sent, the same batch size relatedMoviesByGenre chunks by.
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
                bearerToken = "Bearer $token",
                request = request,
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

    /**
     * Splits on runs of , / | ; & then strips accents and case, and maps known Portuguese or
     * English names to one canonical token. Unknown genres stay as their normalized text. Example:
     * "Ficção Científica / Thriller" gives {sci-fi, thriller}.
     */
    private fun genreTokens(raw: String): LinkedHashSet<String> {
        if (raw.isBlank()) return linkedSetOf()
        return raw
            .split(Regex("[,/|;&]+"))
            .map(::normalizeGenre)
            .filter(String::isNotBlank)
            .mapTo(linkedSetOf(), ::canonicalGenre)
    }

    /**
     * NFD splits accented letters into a base letter plus a combining mark, and removing \p{Mn}
     * drops the marks; for example, "Comédia" becomes "comedia".
     */
    private fun normalizeGenre(value: String): String =
        Normalizer
            .normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
            .trim()

    /**
     * Exact-match table on already normalized text, so only lowercase unaccented spellings need
     * listing.
     */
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

    /**
     * String.hashCode is defined by the language for a given string, so the value repeats across
     * runs. Masking the sign bit keeps it non-negative for use with %.
     */
    internal fun stablePositiveHash(value: String): Int = value.hashCode() and Int.MAX_VALUE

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
        // Without a token nothing is looked up and the result is empty.
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return emptyMap()
        // Only movies and series without a valid rating are looked up, one per key, at most 20 per
        // call.
        val candidates = items
            .asSequence()
            .filter { it.type == "movie" || it.type == "series" }
            .filterNot { validRating(it.rating) }
            .distinctBy { it.key }
            .take(20)
            .toList()
        if (candidates.isEmpty()) return emptyMap()
        // A thrown call gives null, which yields an empty result, the same as a not-ok response.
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
            // The IMDb rating is preferred and a blank one falls back to the generic rating. Each
            // valid one is stored in Room, with write failures ignored, and returned by key.
            if (dto.key.isNotBlank() && validRating(rating)) {
                ratings.put(dto.key, rating)
                runCatching { db.catalogDao().updateRating(dto.key, rating) }
            }
        }
        // Keeps the cached first pages in line with the ratings just written to Room.
        if (ratings.isNotEmpty()) applyRatingsToPageCache(ratings)
        return ratings
    }

    suspend fun movieExtras(item: CatalogItemEntity, details: MovieDetails): MovieDetails {
        // Without a token the given details come back unchanged. Errors thrown by the extras call
        // itself are not caught here and reach the caller.
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return details
        val response = extrasApi.movieExtras("Bearer $token", MetadataLookupItem(
            key = item.key,
            type = "movie",
            title = item.title,
            year = item.releaseYear
        ))
        if (!response.ok) return details
        // A cast entry needs a positive id and a name, and at most 12 are kept.
        val cast = response.castMembers
            .filter { it.id > 0 && it.name.isNotBlank() }
            .take(12)
            .map { CastMember(id = it.id, name = it.name, character = it.character, photoUrl = it.photoUrl) }
        // A blank trailer from the API keeps the existing one.
        val enriched = details.copy(
            castMembers = cast,
            trailerUrl = response.trailerUrl.ifBlank { details.trailerUrl }
        )
        // Overwrites the cached details, so a later movieDetails call returns this enriched copy
        // when it has a backdrop.
        putBoundedRam(movieDetailsRam, movieDetailsRamOrder, item.key, enriched, 24)
        return enriched
    }

    /**
     * Runs on Dispatchers.IO. A not-ok response makes check throw IllegalStateException with a
     * user-facing message.
     */
    suspend fun actorMovies(personId: Int): List<CatalogItemEntity> = withContext(Dispatchers.IO) {
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return@withContext emptyList()
        val response = extrasApi.actorMovies("Bearer $token", personId)
        check(response.ok) { "Não foi possível carregar os filmes do ator." }
        // Adult movies are excluded both by their category and by the item's own adult check.
        val adultCategoryIds = db.categoryDao().all("movie")
            .filter(AdultContentPolicy::isAdult)
            .map { it.id }
            .toSet()
        // Builds the set of identities from each returned title and original title with its year.
        // A local movie matches when either of its titles, with its year, gives an identity in
        // this set.
        val expected = response.movies
            .flatMap { movie ->
                listOf(movie.title, movie.originalTitle)
                    .filter(String::isNotBlank)
                    .map { movieIdentity(it, movie.year) }
            }
            .toSet()
        // Scans every stored movie. Matches with the same title-and-year identity collapse to the
        // first one.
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
        // Complete provider details skip the lookup and only have their rating normalized.
        if (
            validRating(provider.rating) &&
            !provider.plot.isNullOrBlank() &&
            !provider.cast.isNullOrBlank() &&
            !provider.backdrop.isNullOrBlank()
        ) return provider.copy(rating = normalizedRating(provider.rating))
        // With no token or a failed lookup, the provider details are kept.
        val external = fetchExternalMetadata(item) ?: return provider.copy(rating = normalizedRating(provider.rating))
        // A valid external rating wins over the provider's rating and is written to Room and to
        // the cached first pages.
        val rating = normalizedRating(external.imdbRating.ifBlank { external.rating })
        if (validRating(rating)) {
            runCatching { db.catalogDao().updateRating(item.key, rating) }
            applyRatingsToPageCache(mapOf(item.key to rating))
        }
        // Each field takes the provider value first, then the external one, then the catalog row
        // where it has one. Example: a blank provider backdrop with an external backdrop uses the
        // external one.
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
        // Sends a one-item batch and accepts only a found entry with this item's key. Cancellation
        // is rethrown, and any other failure gives null.
        return runCatching {
            metadataApi.mediaMetadata(
                bearerToken = "Bearer $token",
                request = MetadataBatchRequest(
                    listOf(MetadataLookupItem(item.key, item.type, item.title, item.releaseYear)),
                ),
            )
        }.onFailure { if (it is CancellationException) throw it }
            .getOrNull()?.items?.firstOrNull { it.key == item.key && it.found }
    }


    suspend fun seekPreview(
        playback: PlaybackTarget,
        durationMs: Long = 0L,
        positionMs: Long = 0L,
    ): SeekPreviewResponse? {
        // Only movies and episodes with a content id and a token are requested. Negative durations
        // and positions are sent as 0, and failures other than cancellation give null.
        if (playback.type != "movie" && playback.type != "episode") return null
        if (playback.contentId.isBlank()) return null
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null

        return runCatching {
            metadataApi.seekPreview(
                bearerToken = "Bearer $token",
                request = SeekPreviewRequest(
                    contentType = playback.type,
                    contentId = playback.contentId,
                    containerExt = playback.containerExt,
                    contentTitle = playback.title,
                    seriesTitle = playback.seriesTitle,
                    seasonNumber = playback.seasonNumber,
                    episodeNumber = playback.episodeNumber,
                    durationMs = durationMs.coerceAtLeast(0L),
                    positionMs = positionMs.coerceAtLeast(0L),
                ),
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }

    private fun applyRatingsToPageCache(ratings: Map<String, String>) {
        if (ratings.isNotEmpty()) {
            // Rewrites only pages where a rating actually changes. Assigning to an existing key
            // leaves its eviction order untouched.
            for ((key, page) in firstPageRam.entries) {
                var changed = false
                val updated = page.map { item ->
                    val nextRating = ratings[item.key] ?: return@map item
                    if (nextRating == item.rating) {
                        item
                    } else {
                        changed = true
                        item.copy(rating = nextRating)
                    }
                }
                if (changed) {
                    firstPageRam[key] = updated
                }
            }
        }
    }

    private fun validRating(rating: String): Boolean {
        // Commas are read as decimal points. The pattern admits 1 to 9 with at most one decimal
        // digit, or 10 with an optional .0, and the value must also lie in (0, 10]. Example: "7,5"
        // is valid, while "0.8" and "10.5" are not.
        val normalized = rating.trim().replace(',', '.')
        return RATING_PATTERN.matches(normalized) &&
            normalized.toDoubleOrNull()?.let { value -> value > 0.0 && value <= 10.0 } == true
    }

    private fun normalizedRating(rating: String): String {
        // Invalid input becomes an empty string. Valid input is printed with one decimal in US
        // format, so "8" becomes "8.0" and "7,5" becomes "7.5".
        if (!validRating(rating)) return ""
        val value = rating.trim().replace(',', '.').toDouble()
        return if (value % 1.0 == 0.0) "%.1f".format(Locale.US, value) else String.format(Locale.US, "%.1f", value)
    }

    fun uploadResumeFrame(
        playback: PlaybackTarget,
        position: Long,
        captured: Long,
        bytes: ByteArray,
    ) {
        // Returns at once. Nothing is sent without a token, for a blank content id, or for frames
        // over 250,000 bytes.
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return
        if (playback.contentId.isBlank() || bytes.size > 250_000) return
        resumeUploadScope.launch {
            // Up to two attempts; gives up as soon as the signed-in token changes.
            repeat(2) { attempt ->
                if (bearerTokenProvider() != token) return@launch
                val uploaded = runCatching {
                    val text = "text/plain".toMediaType()
                    metadataApi.uploadResumeFrame(
                        bearer = "Bearer $token",
                        type = playback.type.toRequestBody(text),
                        id = playback.contentId.toRequestBody(text),
                        position = position.toString().toRequestBody(text),
                        captured = captured.toString().toRequestBody(text),
                        frame = MultipartBody.Part.createFormData(
                            "frame",
                            "frame.jpg",
                            bytes.toRequestBody("image/jpeg".toMediaType()),
                        ),
                    )
                }.getOrNull()
                // A not-ok or thrown upload counts as a failure. The 1.5 s wait happens only after
                // the first attempt.
                if (uploaded?.ok == true) return@launch
                if (attempt == 0) delay(1_500)
            }
        }
    }

    fun resumeFrameModel(context: Context, row: WatchProgressEntity, retry: Int = 0): Any? {
        // Returns null without a token or a content id. Otherwise it returns a Coil ImageRequest
        // that carries the bearer header.
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return null
        if (row.contentId.isBlank()) return null
        // Frames are served by the backend they were uploaded to.
        val base = NetworkFactory.baseUrl.trimEnd('/')
        // updatedAt is sent as v, so a new upload for the same row changes the URL. retry changes
        // only the URL, not the cache keys.
        val url = "$base/api/v1/resume_frame.php?" +
            "content_type=${Uri.encode(row.contentType)}&content_id=${Uri.encode(row.contentId)}" +
            "&position_ms=${row.positionMs}&v=${row.updatedAt}&retry=$retry"
        // The hex SHA-256 of the token is part of both cache keys, so images cached under one
        // token are not reused under another, and the raw token never appears in a key.
        val tokenHash = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return ImageRequest.Builder(context)
            .data(url)
            .addHeader("Authorization", "Bearer $token")
            .memoryCacheKey("resume:$tokenHash:${row.contentKey}:${row.updatedAt}")
            .diskCacheKey("resume:$tokenHash:${row.contentKey}:${row.updatedAt}")
            .build()
    }

    /** Payload mínimo para claim de preview distribuído (sem Xtream nem URL direta). */
    suspend fun distributedPreviewClaim(
        playback: PlaybackTarget,
        durationMs: Long,
        positionMs: Long,
    ): DistributedPreviewClaimResponse? {
        // A claim needs a movie or episode, a content id, a positive duration and a non-blank
        // token. Failures other than cancellation give null.
        if (playback.type != "movie" && playback.type != "episode") return null
        if (playback.contentId.isBlank() || durationMs <= 0L) return null
        val bearer = bearerTokenProvider() ?: return null
        if (bearer.isBlank()) return null
        return runCatching {
            metadataApi.distributedPreviewClaim(
                "Bearer $bearer",
                DistributedPreviewClaimRequest(
                    contentType = playback.type,
                    contentId = playback.contentId,
                    containerExt = playback.containerExt,
                    contentTitle = playback.title,
                    seriesTitle = playback.seriesTitle,
                    seasonNumber = playback.seasonNumber,
                    episodeNumber = playback.episodeNumber,
                    durationMs = durationMs,
                    positionMs = positionMs.coerceAtLeast(0L),
                ),
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }

    suspend fun uploadDistributedPreviewFrame(
        leaseToken: String,
        jpegBytes: ByteArray,
    ): DistributedPreviewUploadResponse? {
        // A blank lease token or an empty frame is never sent.
        if (leaseToken.isBlank() || jpegBytes.isEmpty()) return null
        val bearer = bearerTokenProvider() ?: return null
        if (bearer.isBlank()) return null
        return runCatching {
            val token = leaseToken.toRequestBody("text/plain".toMediaType())
            val frame = jpegBytes.toRequestBody("image/jpeg".toMediaType())
            val umbrellaPart = MultipartBody.Part.createFormData("frame", "frame.jpg", frame)
            metadataApi.distributedPreviewUpload("Bearer $bearer", token, umbrellaPart)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }

    suspend fun seriesEpisodes(p: IptvProvisioning, series: CatalogItemEntity, force: Boolean = false): List<SeriesEpisodeEntity> {
        // Cached episodes and their last update time are read first. A missing time counts as 0,
        // which is always stale.
        val cached = db.seriesEpisodeDao().bySeries(series.id)
        val last = db.seriesEpisodeDao().lastUpdated(series.id) ?: 0L
        // 12 * 60 * 60 * 1000 ms is twelve hours.
        val stale = System.currentTimeMillis() - last >= 12 * 60 * 60 * 1000
        if (!force && cached.isNotEmpty() && !stale) return cached
        // A provider failure other than cancellation, or an empty answer, returns the cached rows,
        // whether stale or empty.
        val fresh = runCatching {
            xtream.fetchSeriesEpisodes(p, series)
        }.getOrElse {
            if (it is CancellationException) throw it
            emptyList()
        }
        if (fresh.isEmpty()) return cached
        // The series' rows are cleared before the upsert, so episodes absent from the new list do
        // not linger.
        db.seriesEpisodeDao().clearSeries(series.id)
        db.seriesEpisodeDao().upsertAll(fresh)
        return fresh
    }

    fun cachedCurrentEpg(channel: CatalogItemEntity): EpgNow? {
        // Channels without an id fall back to their EPG channel id
        val key = channel.id.ifBlank { channel.epgChannelId }
        if (key.isBlank()) return null
        val now = System.currentTimeMillis()
        // Only a programme running now is returned. An ended one is evicted, while a future one is
        // kept but yields null.
        return epgRam[key]?.let { e ->
            when {
                e.startMs <= now && e.endMs > now -> e
                e.endMs <= now -> {
                    removeRam(epgRam, epgRamOrder, key)
                    null
                }
                else -> null
            }
        }
    }

    suspend fun currentEpg(p: IptvProvisioning, channel: CatalogItemEntity): EpgNow? {
        val cached = cachedCurrentEpg(channel)
        if (cached != null) return cached
        val now = System.currentTimeMillis()
        // On a miss, scheduleEpg fetches four programmes and the one running now is picked.
        // scheduleEpg also refills epgRam.
        return scheduleEpg(p, channel, limit = 4).firstOrNull { it.startMs <= now && it.endMs > now }
    }

    suspend fun scheduleEpg(p: IptvProvisioning, channel: CatalogItemEntity, limit: Int): List<EpgNow> {
        val channelKey = channel.id.ifBlank { channel.epgChannelId }
        if (channelKey.isBlank()) return emptyList()
        val now = System.currentTimeMillis()
        // The RAM copy is only served when it still holds enough upcoming programmes.
        epgScheduleRam[channelKey]?.let { ramSchedule ->
            val ramProgrammes = ramSchedule
                .asSequence()
                .filter { it.endMs > now }
                .take(limit)
                .toList()
            // Example: with limit 4 and only three upcoming programmes in RAM, the call falls
            // through to Room. A copy with none left is dropped.
            if (ramProgrammes.size >= limit) return ramProgrammes
            if (ramProgrammes.isEmpty()) removeRam(epgScheduleRam, epgScheduleRamOrder, channelKey)
        }

        // Room is asked for up to limit programmes from now on. A hit refills both RAM caches
        // without a provider call.
        val storedProgrammes = db.epgDao().schedule(channelKey, now, limit)
            .map { EpgNow(it.title, it.description, it.startMs, it.endMs) }
        if (storedProgrammes.isNotEmpty()) {
            putBoundedRam(epgScheduleRam, epgScheduleRamOrder, channelKey, storedProgrammes, 64)
            storedProgrammes.firstOrNull { it.startMs <= now && it.endMs > now }?.let {
                putBoundedRam(epgRam, epgRamOrder, channelKey, it, 128)
            }
            return storedProgrammes
        }

        // The provider fetch comes last, and failures other than cancellation give an empty list.
        // Everything fetched is stored in Room, not just the upcoming part.
        val programmes = runCatching { xtream.fetchEpg(channel, p) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
        if (programmes.isNotEmpty()) {
            db.epgDao().upsertAll(programmes)
        }

        // Only programmes that have not ended are kept, ordered by start and cut to the limit.
        val scheduled = programmes
            .asSequence()
            .filter { it.endMs > now }
            .sortedBy { it.startMs }
            .take(limit)
            .map { EpgNow(it.title, it.description, it.startMs, it.endMs) }
            .toList()
        if (scheduled.isNotEmpty()) {
            putBoundedRam(epgScheduleRam, epgScheduleRamOrder, channelKey, scheduled, 64)
        }
        scheduled.firstOrNull { it.startMs <= now && it.endMs > now }?.let {
            putBoundedRam(epgRam, epgRamOrder, channelKey, it, 128)
        }
        return scheduled
    }

    suspend fun prefetchEpg(
        p: IptvProvisioning,
        channels: List<CatalogItemEntity>,
        maxChannels: Int = 60,
        onResult: (String, EpgNow) -> Unit
    ): List<Unit> = coroutineScope {
        // Channels without an id are skipped before the maxChannels cut. Each remaining channel is
        // looked up in its own IO coroutine, and the call returns when all of them finish.
        channels.asSequence()
            .filter { it.id.isNotBlank() }
            .take(maxChannels)
            .map { item ->
                async(Dispatchers.IO) {
                    // Room's current programme is reported without a network call. Otherwise
                    // currentEpg runs, and any failure is swallowed. onResult can be called from
                    // several IO threads at once.
                    db.epgDao().now(item.id, System.currentTimeMillis())?.let { cached ->
                        onResult(item.id, EpgNow(cached.title, cached.description, cached.startMs, cached.endMs))
                        return@async
                    }
                    val now = runCatching { currentEpg(p, item) }.getOrNull()
                    if (now != null) onResult(item.id, now)
                }
            }
            .toList()
            .awaitAll()
    }

    suspend fun hasInitialCatalog(p: IptvProvisioning): Boolean {
        if (!p.isXtreamReady) return false
        val fingerprint = provisioningFingerprint(p)
        // The stored version and fingerprint must match. A recorded complete sync then suffices;
        // otherwise a past sync time and at least one live, movie or series row are needed, and
        // that case also records the complete-sync marker.
        if (prefs.getLong("catalog_provisioning_version", -1L) != p.version) return false
        if (prefs.getString("catalog_provisioning_fingerprint", "") != fingerprint) return false
        if (prefs.getString("catalog_complete_sync_fingerprint", "") == fingerprint) {
            // Each positive answer first refreshes stored classification, which bumps the revision
            // when something changed.
            prepareStoredClassification()
            return true
        }
        if (prefs.getLong("catalog_last_sync_at", 0L) <= 0L) return false
        val dao = db.catalogDao()
        val hasItems = dao.count("live") > 0 || dao.count("movie") > 0 || dao.count("series") > 0
        if (hasItems) {
            prefs.edit().putString("catalog_complete_sync_fingerprint", fingerprint).apply()
            prepareStoredClassification()
        }
        return hasItems
    }

    suspend fun runInitialSync(p: IptvProvisioning): Result<Unit> {
        if (!p.isXtreamReady) {
            val msg = "Seu acesso ainda não está pronto. Tente novamente mais tarde."
            _syncState.value = CatalogSyncState(running = false, progress = 0, message = "", error = msg)
            return Result.failure(IllegalStateException(msg))
        }
        // Failures come back as Result.failure after their state is published. Cancellation is
        // rethrown after publishing.
        return runCatching {
            syncMutex.withLock {
                // This check runs under the lock, so a caller that waited behind another sync
                // skips syncAll when that sync already left a catalog.
                if (!hasInitialCatalog(p)) {
                    // Progress starts at 6 before syncAll reports its own percentages.
                    _syncState.value = CatalogSyncState(
                        running = true,
                        progress = 6,
                        message = "Preparando seus canais, filmes e séries...",
                    )
                    xtream.syncAll(p) { percent, label ->
                        _syncState.value = CatalogSyncState(running = true, progress = percent, message = label)
                    }
                }
                // The markers are written even when syncAll was skipped. They mark the stored
                // catalog complete for this provisioning and refresh its sync time.
                syncedProvisioningVersion = p.version
                val fingerprint = provisioningFingerprint(p)
                prefs.edit()
                    .putLong("catalog_provisioning_version", p.version)
                    .putString("catalog_provisioning_fingerprint", fingerprint)
                    .putString("catalog_complete_sync_fingerprint", fingerprint)
                    .putLong("catalog_last_sync_at", System.currentTimeMillis())
                    .putBoolean("provider_order_v1", true)
                    .apply()
                // Caches built from the previous catalog are dropped and the revision is bumped so
                // observers reload.
                clearBoundedRamCaches()
                _catalogRevision.value++
                _syncState.value = CatalogSyncState(running = false, progress = 100, message = "Conteúdo carregado")
            }
        }.onFailure { e ->
            publishSyncFailure(e)
            // runCatching also catches cancellation, so it is rethrown here to let the
            // coroutine stop.
            if (e is CancellationException) throw e
        }
    }

    /** A cancelled sync keeps its last progress with no error; a failed one shows the error. */
    private fun publishSyncFailure(e: Throwable) {
        if (e is CancellationException) {
            _syncState.value = CatalogSyncState(running = false, message = "", progress = _syncState.value.progress)
            return
        }
        // Progress is raised to at least 8 on an error; for example, a failure at 0 shows 8.
        _syncState.value = CatalogSyncState(
            running = false,
            message = "",
            progress = _syncState.value.progress.coerceAtLeast(8),
            error = CatalogLoadMessages.failure("", e),
        )
    }

    suspend fun syncIfNeeded(p: IptvProvisioning, force: Boolean = false) {
        if (!p.isXtreamReady) return
        // The sync is skipped only when not forced, the ranking flag is set, version and
        // fingerprint match, the catalog is complete and the last sync is under six hours old.
        val syncedVersion = prefs.getLong("catalog_provisioning_version", -1L)
        val syncedFingerprint = prefs.getString("catalog_provisioning_fingerprint", "")
        val fingerprint = provisioningFingerprint(p)
        val lastSyncAt = prefs.getLong("catalog_last_sync_at", 0L)
        // 6 * 60 * 60 * 1000 ms is six hours, and a lastSyncAt of 0 is never fresh.
        val syncFresh = System.currentTimeMillis() - lastSyncAt < 6 * 60 * 60 * 1000L
        val completeFingerprint = prefs.getString("catalog_complete_sync_fingerprint", "")
        // Without a recorded complete sync, any stored live, movie or series row counts as a usable catalog.
        val completeCatalog = completeFingerprint == fingerprint ||
            (syncedVersion == p.version &&
                syncedFingerprint == fingerprint &&
                prefs.getLong("catalog_last_sync_at", 0L) > 0L &&
                (db.catalogDao().count("live") > 0 ||
                    db.catalogDao().count("movie") > 0 ||
                    db.catalogDao().count("series") > 0))
        val storedRanking = prefs.getBoolean("provider_order_v1", false)
        if (!force && storedRanking && syncedVersion == p.version && syncedFingerprint == fingerprint &&
            completeCatalog && syncFresh
        ) {
            // A skipped sync still refreshes stored classification.
            prepareStoredClassification()
            return
        }
        // Unlike runInitialSync, a failure here is published and then rethrown, cancellation
        // included.
        syncMutex.withLock {
            try {
                xtream.syncAll(p) { stage, label ->
                    _syncState.value = CatalogSyncState(running = true, progress = stage, message = label)
                }
            } catch (e: Throwable) {
                publishSyncFailure(e)
                throw e
            }
            // After a completed sync, the same markers are written as in runInitialSync.
            syncedProvisioningVersion = p.version
            prefs.edit()
                .putLong("catalog_provisioning_version", p.version)
                .putString("catalog_provisioning_fingerprint", fingerprint)
                .putString("catalog_complete_sync_fingerprint", fingerprint)
                .putLong("catalog_last_sync_at", System.currentTimeMillis())
                .putBoolean("provider_order_v1", true)
                .apply()
            clearBoundedRamCaches()
            _catalogRevision.value += 1L
            _syncState.value = CatalogSyncState(running = false, progress = 100, message = "Conteúdo carregado")
        }
    }

    private fun provisioningFingerprint(p: IptvProvisioning): String {
        // The server is trimmed and lowercased but the username is only trimmed, so a change of
        // case in the username gives a new fingerprint. The version is included as well, and the
        // digest is hex-encoded SHA-256.
        val normalized = "${p.server.trim().lowercase(Locale.ROOT)}|${p.username.trim()}|${p.version}"
        return MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val KEY_LAST_LIVE_CHANNEL_KEY = "last_live_channel_key"
        private const val KEY_LAST_LIVE_CATEGORY_ID = "last_live_category_id"
        private const val KEY_LIVE_FAVORITES = "live_favorite_channel_keys"
        private const val KEY_PROVISIONING_FINGERPRINT = "catalog_provisioning_fingerprint"
        private const val KEY_VERSION = "catalog_provisioning_version"
        private const val KEY_LAST_SYNC_AT = "catalog_last_sync_at"
        private const val KEY_COMPLETE_SYNC_FINGERPRINT = "catalog_complete_sync_fingerprint"
        private const val SIX_HOURS = 6L * 60L * 60L * 1000L
        private const val TWELVE_HOURS = 12L * 60L * 60L * 1000L
        private const val POPULAR_SEARCH_TTL_MS = 5 * 60L * 1000L
        private const val MOVIE_DETAILS_RAM_MAX = 24
        private const val SERIES_DETAILS_RAM_MAX = 24
        private const val GENRE_RELATED_RAM_MAX = 12
        private const val FIRST_PAGE_RAM_MAX = 12
        private const val EPG_NOW_RAM_MAX = 128
        private const val EPG_SCHEDULE_RAM_MAX = 64
        /**
         * Page size for step 1 of relatedMoviesByGenre.
         */
        const val LINKEDED_PAGE_SIZE = 8
        /**
         * Page size for the step 2 candidate reads in relatedMoviesByGenre.
         */
        const val CANDIDATE_PAGE_SIZE = 5
        /**
         * Cap on genreRelatedRam entries.
         */
        const val GENRE_RELATED_RAM_CAP = 12
        /**
         * Accepts 10, 10.0 or 10,0, or a digit from 1 to 9 with an optional single decimal.
         * validRating applies it after commas have become dots.
         */
        private val RATING_PATTERN = Regex("""^(10(?:[.,]0)?|[1-9](?:[.,]\d)?)$""")
    }
}
