package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository(
    private val db: TorreViaDatabase,
    private val metadataApi: TorreViaApi,
    private val bearerTokenProvider: () -> String?,
) {
    // Cache simples para a busca popular, válido por 5 minutos
    @Volatile private var popularSearchCache: List<CatalogItemEntity> = emptyList()
    @Volatile private var popularSearchCacheAt: Long = 0L
    private val popularSearchMutex = Mutex()

    /**
     * Retorna os itens populares encontrados no catálogo local; em caso de falha
     * ou resposta vazia, devolve o último cache disponível.
     */
    suspend fun popularSearch(limit: Int = 12, forceRefresh: Boolean = false): List<CatalogItemEntity> {
        // Clamped, e.g. 0 becomes 1 and 50 becomes 30.
        val safeLimit = limit.coerceIn(1, 30)
        val now = System.currentTimeMillis()
        // An empty cache never counts as fresh, so an empty result always triggers a new request.
        if (!forceRefresh && popularSearchCache.isNotEmpty() && (now - popularSearchCacheAt) < 300_000L) {
            return popularSearchCache.take(safeLimit)
        }
        return popularSearchMutex.withLock {
            val now2 = System.currentTimeMillis()
            // Checked again under the lock, since a caller that waited here may find the cache
            // already refreshed.
            if (!forceRefresh && popularSearchCache.isNotEmpty() && (now2 - popularSearchCacheAt) < 300_000L) {
                return@withLock popularSearchCache.take(safeLimit)
            }
            val snapshot = popularSearchCache
            val accessToken = bearerTokenProvider()?.takeIf { it.isNotBlank() }
                ?: return@withLock snapshot.take(safeLimit)
            val response = try {
                metadataApi.searchPopular(
                    authorization = "Bearer $accessToken",
                    limit = maxOf(safeLimit, 10),
                )
            } catch (e: CancellationException) {
                // Must stay before the Throwable catch, so a cancelled coroutine is cancelled
                // instead of being treated as a failed request.
                throw e
            } catch (_: Throwable) {
                return@withLock snapshot.take(safeLimit)
            }
            if (!response.ok) {
                return@withLock snapshot.take(safeLimit)
            }
            val resolved = LinkedHashMap<String, CatalogItemEntity>()
            for (item in response.items.sortedByDescending { it.popularity }) {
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
                    // Several remote items can resolve to the same local key; the first, most
                    // popular one is kept.
                    resolved.putIfAbsent(matched.key, matched)
                }
                if (resolved.size >= safeLimit) {
                    break
                }
            }
            val values = resolved.values.toList()
            // An empty match list keeps the old cache rather than replacing it.
            if (values.isNotEmpty()) {
                popularSearchCache = values
                // The age counts from before the request.
                popularSearchCacheAt = now2
                return@withLock values.take(safeLimit)
            }
            snapshot.take(safeLimit)
        }
    }

    companion object
}
