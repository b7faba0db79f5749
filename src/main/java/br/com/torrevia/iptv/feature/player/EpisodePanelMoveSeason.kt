/*
 * Focuses the season entry at index through DpadNavigation.focusListItem with its matching
 * requester; an index outside seasonRequesters throws before any call is made.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.performance.DpadNavigation

internal suspend fun episodePanelMoveSeason(seasonState: LazyListState, seasonRequesters: List<FocusRequester>, index: Int) {
    DpadNavigation.focusListItem(seasonState, index, seasonRequesters[index])
}
