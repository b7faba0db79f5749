/*
 * Loads more catalog items as grid focus nears the end of the loaded list. Each emitted Int is
 * taken as a grid position. emit proceeds only when a category is chosen, no load is running, the
 * end is not reached and items exist. It then fetches page loadedPage + 1 of up to 200 items and
 * appends only entries with a new key. All state lives in caller-owned MutableState holders, read
 * and written through delegated properties.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import kotlinx.coroutines.flow.FlowCollector

class NextPageLoader(
    private val gridColumns: Int,
    private val catalog: CatalogRepository,
    private val type: String,
    private val selectedCategoryState: MutableState<String>,
    private val pageLoadingState: MutableState<Boolean>,
    private val pageEndReachedState: MutableState<Boolean>,
    private val itemsForCategoryState: MutableState<List<CatalogItemEntity>>,
    private val loadedPageState: MutableState<Int>
) : FlowCollector<Int> {
    private val selectedCategory by selectedCategoryState
    private var pageLoading by pageLoadingState
    private var pageEndReached by pageEndReachedState
    private var itemsForCategory by itemsForCategoryState
    private var loadedPage by loadedPageState

    override suspend fun emit(value: Int) {
                if (value < 0) return
                if (selectedCategory.isBlank() || pageLoading || pageEndReached) return
                if (itemsForCategory.isEmpty()) return
                // Fetch the next page once focus is within three rows of the end
                val threshold = (itemsForCategory.size - gridColumns * 3).coerceAtLeast(0)
                if (value < threshold) return
                pageLoading = true
                try {
                    val nextPage = loadedPage + 1
                    val pageItems = catalog.page(
                        type,
                        selectedCategory,
                        nextPage,
                        200
                    )
                    // An empty page ends paging without advancing loadedPage.
                    if (pageItems.isEmpty()) {
                        pageEndReached = true
                    } else {
                        // The list is read again after the suspending fetch, so duplicates are
                        // checked against whatever it holds by then.
                        val existingKeys = itemsForCategory.asSequence().map { it.key }.toHashSet()
                        val distinct = pageItems.filter { it.key !in existingKeys }
                        if (distinct.isNotEmpty()) itemsForCategory = itemsForCategory + distinct
                        // The page counter advances even when every returned key was already
                        // present.
                        loadedPage = nextPage
                        if (pageItems.size < 200) {
                            pageEndReached = true
                        }
                    }
                } finally {
                    // Runs even if catalog.page throws, so a failed fetch does not leave paging
                    // blocked; the exception still propagates to the caller.
                    pageLoading = false
                }
            }
}
