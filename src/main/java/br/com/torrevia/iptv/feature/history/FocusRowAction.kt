package br.com.torrevia.iptv.feature.history

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.performance.DpadNavigation

import kotlinx.coroutines.CoroutineScope

/**
 * Brings the first list item into view and focuses the requester registered
 * for [row].
 */
internal class FocusRowAction(
    private val listState: LazyListState,
    private val rowRequesters: Map<String, FocusRequester>,
    private val row: WatchProgressEntity,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Always scrolls to index 0 whatever the row's position. A row whose contentKey has no
     * requester passes null.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        DpadNavigation.focusListItem(listState, 0, rowRequesters[row.contentKey])
    }
}
