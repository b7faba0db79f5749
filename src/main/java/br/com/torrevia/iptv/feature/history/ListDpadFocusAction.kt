package br.com.torrevia.iptv.feature.history

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.performance.DpadNavigation

/**
 * Brings the list row at the given index into view and focuses its requester.
 */
internal class ListDpadFocusAction(
    private val listState: LazyListState,
    private val rowRequesters: Map<String, FocusRequester>,
    private val rowKeys: List<String>,
) : suspend (Int) -> Unit {
    /**
     * Index must lie within rowKeys or this throws. A key without a requester passes null.
     */
    override suspend fun invoke(index: Int) {
        DpadNavigation.focusListItem(listState, index, rowRequesters[rowKeys[index]])
    }
}
