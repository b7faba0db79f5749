/*
 * Focuses the episode row at index through DpadNavigation.focusListItem, paired with the requester
 * at the same position; index must lie within requesters.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.performance.DpadNavigation

internal suspend fun episodePanelMoveFocus(listState: LazyListState, requesters: List<FocusRequester>, index: Int) {
    DpadNavigation.focusListItem(listState, index, requesters[index])
}
