/*
 * Loads the catalog in one full request. If that fails with a recoverable error, it clears partial
 * state and falls back to loading each distinct category on its own. canRecover decides which
 * errors qualify, and cancellation is rethrown at both stages.
 */
package br.com.torrevia.iptv.data.catalog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

object CatalogLoadRecovery {
    /**
     * Server failures count as recoverable only for 408, 429 or codes of 500 and above, so a 404
     * returns false.
     */
    fun canRecover(error: Throwable): Boolean = when (error) {
        is CatalogConnectionFailure, is CatalogResponseTooLarge -> true
        is CatalogServerFailure -> error.code in listOf(408, 429) || error.code >= 500
        else -> false
    }

    suspend fun load(
        categoryIds: List<String>,
        reset: suspend () -> Unit,
        full: suspend () -> Unit,
        split: suspend (String) -> Unit,
        onFallback: suspend () -> Unit,
        pause: suspend () -> Unit = { delay(1000) }
    ) {
        try {
            full()
            return
        } catch (error: Throwable) {
            // With no category ids there is nothing to split by, so the original error surfaces.
            if (error is CancellationException || !canRecover(error) || categoryIds.isEmpty()) throw error
            reset()
            onFallback()
        }
        // Load category by category, retrying a failed category once after a pause
        for (categoryId in categoryIds.distinct()) {
            try {
                split(categoryId)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // An oversized response leads to the split path for the full load, but a single
                // oversized category is rethrown without a retry.
                if (!canRecover(error) || error is CatalogResponseTooLarge) throw error
                pause()
                // A second failure here is not caught and ends the load.
                split(categoryId)
            }
        }
    }
}
