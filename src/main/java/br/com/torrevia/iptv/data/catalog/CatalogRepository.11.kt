package br.com.torrevia.iptv.data.catalog

import android.content.Context
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.TorreViaDatabase
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class CatalogRepository private constructor(context: Context) {
    private val db = TorreViaDatabase.get(context)
    private val xtream = XtreamCatalogClient()

    private val prefs = context.getSharedPreferences("catalog_repository", Context.MODE_PRIVATE)
    private val epgRam = ConcurrentHashMap<String, EpgNow>()
    private val epgScheduleRam = ConcurrentHashMap<String, List<EpgNow>>()
    private val epgRamOrder = ConcurrentLinkedQueue<String>()
    private val epgScheduleRamOrder = ConcurrentLinkedQueue<String>()

    suspend fun scheduleEpg(p: IptvProvisioning, channel: CatalogItemEntity, limit: Int): List<EpgNow> {
        // The channel id is preferred; if both it and the EPG channel id are blank, there is
        // nothing to look up.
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
            if (ramProgrammes.size >= limit) return ramProgrammes
            // A partial RAM list is kept and the database is asked next; only a list with no
            // upcoming programmes left is evicted.
            if (ramProgrammes.isEmpty()) removeRam(epgScheduleRam, epgScheduleRamOrder, channelKey)
        }

        val storedProgrammes = db.epgDao().schedule(channelKey, now, limit)
            .map { EpgNow(it.title, it.description, it.startMs, it.endMs) }
        if (storedProgrammes.isNotEmpty()) {
            putBoundedRam(epgScheduleRam, epgScheduleRamOrder, channelKey, storedProgrammes, 64)
            storedProgrammes.firstOrNull { it.startMs <= now && it.endMs > now }?.let {
                putBoundedRam(epgRam, epgRamOrder, channelKey, it, 128)
            }
            return storedProgrammes
        }

        // Cancellation is rethrown so the caller's scope still stops; any other fetch failure
        // becomes an empty schedule.
        val programmes = runCatching { xtream.fetchEpg(p, channel) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
        if (programmes.isNotEmpty()) {
            db.epgDao().upsertAll(programmes)
        }

        // Programmes that have already ended are dropped, and the rest are ordered by start time
        // before the limit is applied.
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
        // Blank ids are filtered before take, so up to maxChannels channels that have an id are
        // queried.
        channels.asSequence()
            .filter { it.id.isNotBlank() }
            .take(maxChannels)
            .map { item ->
                async(Dispatchers.IO) {
                    // A stored current programme is reported directly and skips the network call.
                    db.epgDao().now(item.id, System.currentTimeMillis())?.let { cached ->
                        onResult(item.id, EpgNow(cached.title, cached.description, cached.startMs, cached.endMs))
                        return@async
                    }
                    val now = runCatching { fetchNowNext(p, item) }.getOrNull()
                    if (now != null) onResult(item.id, now)
                }
            }
            .toList()
            .awaitAll()
    }

    suspend fun hasInitialCatalog(p: IptvProvisioning): Boolean {
        if (!p.isXtreamReady) return false
        val fingerprint = provisioningFingerprint(p)
        // Both the provisioning version and its fingerprint must match the stored ones, or the
        // catalog counts as missing.
        if (prefs.getLong("catalog_provisioning_version", -1L) != p.version) return false
        if (prefs.getString("catalog_provisioning_fingerprint", "") != fingerprint) return false
        if (prefs.getString("catalog_complete_sync_fingerprint", "") == fingerprint) {
            prepareStoredClassification()
            return true
        }
        if (prefs.getLong("catalog_last_sync_at", 0L) <= 0L) return false
        val dao = db.catalogDao()
        val hasItems = dao.count("live") > 0 || dao.count("movie") > 0 || dao.count("series") > 0
        if (hasItems) {
            // A stored sync time plus stored items for this fingerprint is treated as complete, so
            // later calls skip the three count queries.
            prefs.edit().putString("catalog_complete_sync_fingerprint", fingerprint).apply()
            prepareStoredClassification()
        }
        return hasItems
    }

    companion object
}
