package br.com.torrevia.iptv.data.catalog

import android.content.SharedPreferences
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.FavoriteEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex

class CatalogRepository(
    private val db: TorreViaDatabase,
    private val xtream: XtreamCatalogClient,
    private val prefs: SharedPreferences,
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?,
) {
    private val syncMutex = Mutex()
    private val firstPageRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    private val movieDetailsRam = ConcurrentHashMap<String, MovieDetails>()
    private val seriesDetailsRam = ConcurrentHashMap<String, MovieDetails>()
    private val genreRelatedRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()
    private val epgRam = ConcurrentHashMap<String, EpgNow>()
    private val epgScheduleRam = ConcurrentHashMap<String, List<EpgNow>>()
    private val firstPageRamOrder = ConcurrentLinkedQueue<String>()
    private val movieDetailsRamOrder = ConcurrentLinkedQueue<String>()
    private val seriesDetailsRamOrder = ConcurrentLinkedQueue<String>()
    private val genreRelatedRamOrder = ConcurrentLinkedQueue<String>()
    private val epgRamOrder = ConcurrentLinkedQueue<String>()
    private val epgScheduleRamOrder = ConcurrentLinkedQueue<String>()
    private val _syncState = MutableStateFlow(CatalogSyncState())
    val syncState: StateFlow<CatalogSyncState> = _syncState.asStateFlow()

    /** Incrementa quando o catálogo no Room muda. */
    private val _catalogRevision = MutableStateFlow(0L)
    val catalogRevision: StateFlow<Long> = _catalogRevision.asStateFlow()
    /**
     * This is a copy, so later updates never touch the set instance that prefs handed back.
     */
    private val _liveFavoriteKeys = MutableStateFlow(prefs.getStringSet(KEY_LIVE_FAVORITES, emptySet()).orEmpty().toSet())
    val liveFavoriteKeys: StateFlow<Set<String>> = _liveFavoriteKeys.asStateFlow()

    @Volatile
    private var syncedProvisioningVersion: Long = prefs.getLong(KEY_VERSION, -1L)
    private val popularSearchMutex = Mutex()
    @Volatile
    private var popularSearchCache: List<CatalogItemEntity> = emptyList()
    @Volatile
    private var popularSearchCacheAt: Long = 0L
    private val specialMoviesRam = ConcurrentHashMap<String, List<CatalogItemEntity>>()

    private val extrasApi: TorreViaApi by lazy { metadataApi }

    /**
     * The SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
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
        // An overwrite returns the old value, so the key keeps its original queue slot. Eviction
        // is by first insertion, not by last use.
        val previous = cache.put(key, value)
        if (previous == null) order.offer(key)
        // For example, with maxEntries 12, a 13th distinct key evicts the oldest key still queued.
        // The loop stops if the queue runs dry, so a key missing from the order can never spin it.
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
        cache.remove(key)
        // This removal is linear in the queue length, which the small caps keep cheap.
        order.remove(key)
    }

    private fun clearFirstPageRam() {
        firstPageRam.clear()
        firstPageRamOrder.clear()
    }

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
        // specialMoviesRam has no order queue, so it is unbounded and cleared on its own.
        specialMoviesRam.clear()
    }

    fun categories(type: String): Flow<List<CategoryEntity>> = db.categoryDao().observe(type)

    fun recent(type: String, limit: Int = 20): Flow<List<CatalogItemEntity>> = db.catalogDao().observeRecent(type, limit)

    fun firstPage(type: String, categoryId: String, limit: Int = 80): Flow<List<CatalogItemEntity>> =
        db.catalogDao().observeFirstPage(type, categoryId, limit)

    /** Itens em progresso para continuar assistindo, até [limit] entradas. */
    fun continueWatching(limit: Int = 20): Flow<List<WatchProgressEntity>> {
        // A limit of zero or less still yields one entry.
        val take = limit.coerceAtLeast(1)
        return db.progressDao().observeContinueWatchingCandidates()
            .map { rows ->
                rows
                    .asSequence()
                    .filter { it.contentType != "live" && resumePosterUrlEligible(it) }
                    .take(take)
                    .toList()
            }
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
     * Returns an empty string when no channel has been remembered.
     */
    fun lastLiveChannelKey(): String = prefs.getString(KEY_LAST_LIVE_CHANNEL_KEY, "").orEmpty()

    fun lastLiveCategoryId(): String = prefs.getString(KEY_LAST_LIVE_CATEGORY_ID, "").orEmpty()

    fun rememberLastLiveChannel(channel: CatalogItemEntity) {
        // Non-live items and blank keys are ignored, so the stored channel is always a live one
        // with a real key.
        if (channel.type != "live" || channel.key.isBlank()) return
        prefs.edit()
            .putString(KEY_LAST_LIVE_CHANNEL_KEY, channel.key)
            .putString(KEY_LAST_LIVE_CATEGORY_ID, channel.categoryId)
            .apply()
    }

    fun isLiveFavorite(key: String): Boolean = _liveFavoriteKeys.value.contains(key)

    fun toggleLiveFavorite(item: CatalogItemEntity): Boolean {
        val current = _liveFavoriteKeys.value
        // Each toggle builds a new set, so the StateFlow emits a distinct value and collectors see
        // the change.
        val updated = if (current.contains(item.key)) current - item.key else current + item.key
        _liveFavoriteKeys.value = updated
        // A fresh HashSet is written instead of the set held in the StateFlow. apply() persists
        // asynchronously, after memory is already updated.
        prefs.edit().putStringSet(KEY_LIVE_FAVORITES, HashSet(updated)).apply()
        return updated.contains(item.key)
    }

    suspend fun liveFavoriteItems(): List<CatalogItemEntity> {
        val keys = _liveFavoriteKeys.value.toList()
        if (keys.isEmpty()) return emptyList()
        // Favorite keys with no catalog row are dropped silently. The sort is case-insensitive
        // through lowercase().
        return db.catalogDao().findByKeys(keys)
            .asSequence()
            .filter { it.type == "live" }
            .sortedBy { it.name.lowercase() }
            .toList()
    }

    suspend fun progress(key: String): WatchProgressEntity? = db.progressDao().find(key)

    /** Uma consulta em lote para mapear progressos por chave de conteúdo. */
    suspend fun progress(keys: Collection<String>): Map<String, WatchProgressEntity> {
        if (keys.isEmpty()) return emptyMap()
        // Duplicate keys are queried once. If several rows share a contentKey, the last one wins.
        return db.progressDao().findAll(keys.distinct()).associateBy { it.contentKey }
    }

    suspend fun progressDisplayPoster(row: WatchProgressEntity): String? {
        // Only episodes with a series id look up the series poster. Everything else keeps its own
        // poster.
        if (row.contentType != "episode" || row.seriesId.isBlank()) return row.poster
        val mainPoster = db.catalogDao().findById("series", row.seriesId)?.poster?.takeIf { it.isNotBlank() }
        // A blank or missing series poster falls back to the row's poster, which may be null.
        return mainPoster ?: row.poster
    }

    companion object {
        private const val KEY_LAST_LIVE_CHANNEL_KEY = "last_live_channel_key"
        private const val KEY_LAST_LIVE_CATEGORY_ID = "last_live_category_id"
        private const val KEY_LIVE_FAVORITES = "live_favorite_channel_keys"
        private const val KEY_PROVISIONING_FINGERPRINT = "catalog_provisioning_fingerprint"
        private const val KEY_VERSION = "catalog_provisioning_version"
        private const val KEY_LAST_SYNC_AT = "catalog_last_sync_at"
        private const val KEY_COMPLETE_SYNC_FINGERPRINT = "catalog_complete_sync_fingerprint"
        /**
         * 6 h = 21,600,000 ms and 12 h = 43,200,000 ms.
         */
        private const val SIX_HOURS = 6L * 60L * 60L * 1000L
        private const val TWELVE_HOURS = 12L * 60L * 60L * 1000L
        /**
         * 5 min = 300,000 ms.
         */
        private const val POPULAR_SEARCH_TTL_MS = 5 * 60L * 1000L
        private const val MOVIE_DETAILS_RAM_MAX = 24
        private const val SERIES_DETAILS_RAM_MAX = 24
        private const val GENRE_RELATED_RAM_MAX = 12
        private const val FIRST_PAGE_RAM_MAX = 12
        private const val EPG_NOW_RAM_MAX = 128
        private const val EPG_SCHEDULE_RAM_MAX = 64
        /** Aceita notas de 0 a 10 com até uma casa decimal (ex.: 7.2); recusa "A M C", "8.x"… */
        private val RATING_PATTERN = Regex("""^(?:10(?:\.0)?|[0-9](?:\.[0-9])?)$""")
    }
}
