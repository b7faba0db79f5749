/*
 * Wraps a flow of watch-progress lists so that each list the upstream emits passes through
 * ContinueWatchingFlowCollector before it reaches the real collector.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.WatchProgressEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContinueWatchingFlow(
    private val upstream: Flow<List<WatchProgressEntity>>,
    private val repository: CatalogRepository,
    private val safeLimit: Int
) : Flow<List<WatchProgressEntity>> {
    override suspend fun collect(collector: FlowCollector<List<WatchProgressEntity>>) {
        upstream.collect(ContinueWatchingFlowCollector(collector, repository, safeLimit))
    }
}
