/*
 * Builds a deferred callback that sends all of its parameters unchanged to navigateRow, ending
 * with the fixed values 1 and 1, and returns navigateRow's Boolean result. The call to navigateRow
 * happens only when the returned lambda runs, not when this function is called.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

/**
 * The lambda captures visibleRows, continueKeys, the requester lists and the state objects as
 * given. A stored callback therefore keeps those exact references until it is built again. It
 * differs from its siblings only in the final 1 and 1.
 */
internal fun navigateRowOneRight(
    focusQueue: DpadFocusQueue,
    visibleRows: List<Int>,
    heroPlayRequester: FocusRequester,
    continueKeys: List<String>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    firstFeatured: FocusRequester,
    recentMovieState: LazyListState,
    recentMovieRequests: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequests: List<FocusRequester>,
    rowBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    homeScroll: ScrollState,
    viewportHeightDelegate: MutableIntState,
    lastFocusedContinueKeyDelegate: MutableState<String?>
): () -> Boolean = {
    navigateRow(
        focusQueue,
        visibleRows,
        heroPlayRequester,
        continueKeys,
        continueListState,
        continueRequesters,
        featuredListState,
        firstFeatured,
        recentMovieState,
        recentMovieRequests,
        recentSeriesState,
        recentSeriesRequests,
        rowBounds,
        homeScroll,
        viewportHeightDelegate,
        lastFocusedContinueKeyDelegate,
        1,
        1
    )
}
