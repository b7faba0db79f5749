/*
 * Fetches the current EPG for the first maxChannels channels, one async task each in the caller's
 * scope, all sharing one semaphore, and suspends until every task finishes; results go to
 * onResult.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

suspend fun CatalogRepository.prefetchEpgAll(
    scope: CoroutineScope,
    channels: List<CatalogItemEntity>,
    maxChannels: Int,
    provisioning: IptvProvisioning,
    onResult: (String, EpgNow) -> Unit
) {
    // A single permit: channels are fetched one at a time.
    val semaphore = Semaphore(1)
    // A maxChannels of zero starts no tasks, and a negative value makes take throw.
    channels.take(maxChannels).map { channel ->
        scope.async {
            EpgPrefetchTask(semaphore, this@prefetchEpgAll, provisioning, channel, onResult).execute()
        }
    }.awaitAll()
}
