/*
 * Appends further pages of live channels to the shared channel list as the focused index, which
 * arrives from a flow, nears the end of that list. Loads are skipped for favorites or a blank
 * category. livePageLoading lets only one load run at a time, and livePageEndReached stops further
 * requests once a short or empty page arrives.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.flow.FlowCollector

internal class LiveChannelPager(
    private val catalog: CatalogRepository,
    private val selectedCategoryState: MutableState<String>,
    private val livePageLoadingState: MutableState<Boolean>,
    private val livePageEndReachedState: MutableState<Boolean>,
    private val channelsState: MutableState<List<CatalogItemEntity>>,
    private val liveLoadedPageState: MutableState<Int>,
) : FlowCollector<Int> {
    private val selectedCategory by selectedCategoryState
    private var livePageLoading by livePageLoadingState
    private var livePageEndReached by livePageEndReachedState
    private var channels by channelsState
    private var liveLoadedPage by liveLoadedPageState

    override suspend fun emit(value: Int) {
        if (selectedCategory == "__live_favorites__") return
        if (selectedCategory.isBlank()) return
        if (value < 0 || livePageLoading || livePageEndReached || channels.isEmpty()) return
        // Fetch the next page once the focused index reaches the last 32 loaded channels.
        val triggerIndex = (channels.size - 32).coerceAtLeast(0)
        if (value < triggerIndex) return

        livePageLoading = true
        try {
            val nextPage = liveLoadedPage + 1
            val pageItems = catalog.page("live", selectedCategory, nextPage, 200)
            if (pageItems.isEmpty()) {
                livePageEndReached = true
            } else {
                // Items whose key is already listed are dropped so that overlapping pages don't
                // duplicate channels, but the page counter still advances.
                val existing = channels.mapTo(HashSet()) { it.key }
                val newItems = pageItems.filter { it.key !in existing }
                if (newItems.isNotEmpty()) channels = channels + newItems
                liveLoadedPage = nextPage
                if (pageItems.size < 200) livePageEndReached = true
            }
        } finally {
            livePageLoading = false
        }
    }
}
