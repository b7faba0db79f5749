/*
 * Builds one poster card for a search grid cell and wires its D-pad focus neighbours and
 * callbacks. Each call casts the item at the index and derives its column from a five-wide layout.
 * It then looks up the poster's own focus requester by item key and hands the click and focus
 * actions to SearchPosterCard.
 */
package br.com.torrevia.iptv.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.ScreenStateStore

class SearchGridItemContent(
    private val items: List<Any>,
    private val posterRequesters: Map<*, *>,
    private val searchRequester: FocusRequester,
    private val showingSearch: Boolean,
    private val topNavRequester: FocusRequester,
    private val refreshRequester: FocusRequester,
    private val onItemClick: (CatalogItemEntity) -> Unit,
    private val dpadFocused: IntArray,
    private val screenState: ScreenStateStore
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
            val item = items[index] as CatalogItemEntity
            // This is the column within a five-column row: index 7 gives column 2, and index 10
            // gives column 0.
            val column = index % 5
            val refsKey = item.key
            val posterRequester = posterRequesters[refsKey] as FocusRequester?
            val leftRequester = if (column == 0) searchRequester else null
            // Indices 0 to 4 form the top row. Its up move goes to the top nav while searching,
            // and to refresh otherwise.
            val upRequester = if (index < 5) {
                if (showingSearch) topNavRequester else refreshRequester
            } else {
                null
            }
            // Remembered per item so the card keeps a stable lambda across recompositions.
            val onClick = remember(onItemClick, item) { { onItemClick(item) } }
            val onFocused = remember(dpadFocused, index, screenState, item, column) {
                DpadFocusAction(dpadFocused, index, screenState, item, column)
            }
            SearchPosterCard(
                item,
                posterRequester,
                leftRequester,
                upRequester,
                onClick,
                onFocused,
            )
    }
}
