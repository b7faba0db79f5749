/*
 * Fetches the current EPG entry for one channel while holding a permit from a shared semaphore,
 * which bounds how many lookups run at once.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class EpgPrefetchTask(
    private val gate: Semaphore,
    private val repository: CatalogRepository,
    private val provisioning: IptvProvisioning,
    private val channel: CatalogItemEntity,
    private val onResult: (String, EpgNow) -> Unit
) {
    suspend fun execute() {
        gate.withPermit {
            val current = repository.currentEpg(provisioning, channel)
            // A null result is dropped, so onResult only receives found entries, keyed by channel
            // key, still within the permit.
            current?.let { onResult(channel.key, it) }
        }
    }
}
