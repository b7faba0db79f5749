package br.com.torrevia.iptv.feature.history

import br.com.torrevia.iptv.data.catalog.CatalogRepository

import kotlinx.coroutines.CoroutineScope

/** Clears the watch history held by the catalog. */
internal class ClearHistoryAction(private val catalog: CatalogRepository) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until clearHistory returns; any exception it throws reaches the caller.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        catalog.clearHistory()
    }
}
