/*
 * Loads the programme schedule for one channel key and keeps two shared maps in step:
 * epgScheduleMap holds the schedule list per key, and epgListCache holds the entry airing now. A
 * call seeds the current entry from the catalog's cached data and returns early while a stored
 * entry still ends in the future; otherwise it waits, fetches the schedule and records the result.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class EpgScheduleLoader(
    private val catalog: CatalogRepository,
    private val epgScheduleMap: SnapshotStateMap<String, List<EpgNow>>,
    private val scope: CoroutineScope,
    private val channelsState: MutableState<List<CatalogItemEntity>>,
    private val epgListCache: MutableMap<String, EpgNow>,
    private val provisioning: IptvProvisioning,
) {
    private val channels by channelsState

    suspend operator fun invoke(cacheKey: String?) {
        if (cacheKey.isNullOrBlank()) return
        val epgItem = channels.firstOrNull { it.key == cacheKey } ?: return
        catalog.cachedCurrentEpg(epgItem)?.let { epgListCache[cacheKey] = it }
        val cachedSchedule = epgScheduleMap[cacheKey].orEmpty()
        val now = System.currentTimeMillis()
        if (cachedSchedule.any { it.endMs > now }) return
        delay(1050)
        // A failure other than cancellation stores an empty schedule, so the next call tries
        // again; cancellation is rethrown so that it still propagates.
        val schedule = scope.runCatching {
            catalog.scheduleEpg(provisioning, epgItem, 4)
        }.onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
        epgScheduleMap[cacheKey] = schedule
        schedule.firstOrNull { it.startMs <= now && it.endMs > now }?.let {
            epgListCache[cacheKey] = it
        }
    }
}
