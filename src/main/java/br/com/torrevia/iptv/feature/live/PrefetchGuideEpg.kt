/*
 * After a short wait, loads current-programme EPG for the channels covering the given indices plus
 * one neighbour on each side. It skips channels that already have an entry and writes the results
 * into guideEpg in a single putAll.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

suspend fun prefetchGuideEpg(
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
    guideEpg: SnapshotStateMap<String, EpgNow?>,
    channels: MutableState<List<CatalogItemEntity>>,
    indices: List<Int>
) {
    // An empty index list returns at once, without the delay.
    if (indices.isEmpty()) return
    // Short wait before fetching guide data for the given range.
    delay(800)
    // Example: with indices [3, 7] and 10 channels, first is 3, last is 7, start is 2 and
    // endExclusive is 9.
    val first = (indices.minOrNull() ?: 0).coerceAtLeast(0)
    // If the channel list is empty, lastIndex is -1, which makes endExclusive 0, and the check
    // below returns.
    val last = (indices.maxOrNull() ?: first).coerceAtMost(channels.value.lastIndex)
    // Include one neighbouring channel on each side of the range.
    val start = (first - 1).coerceAtLeast(0)
    val endExclusive = (last + 2).coerceAtMost(channels.value.size)
    if (start >= endExclusive) return
    // Channels whose key is absent and channels mapped to null are both treated as unseen and
    // fetched.
    val unseen = channels.value.subList(start, endExclusive).filter { guideEpg[it.key] == null }
    if (unseen.isEmpty()) return
    // A ConcurrentHashMap tolerates the callback being invoked from several threads. Because it
    // rejects null values, null results are dropped before being stored.
    val values = ConcurrentHashMap<String, EpgNow>()
    catalog.prefetchEpg(provisioning, unseen, unseen.size) { key, now -> if (now != null) values[key] = now }
    // A single putAll writes to the snapshot map once, so observers see one update.
    if (values.isNotEmpty()) guideEpg.putAll(values)
}
