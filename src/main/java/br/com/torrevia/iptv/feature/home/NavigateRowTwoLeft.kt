/*
 * Builds a lazy callback that hands every parameter, in order, to navigateRow, followed by the
 * constants 2 and -1, and returns navigateRow's Boolean. Calling this function only builds the
 * lambda, and navigation runs each time that lambda is invoked.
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
 * The lambda captures the supplied lists, bounds map and state holders by reference. A callback
 * built from an earlier call goes on passing those same objects. It differs from the other
 * wrappers only in the trailing 2 and -1.
 */
internal fun navigateRowTwoLeft(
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
        2,
        -1
    )
}
