/*
 * Builds a zero-argument callback that passes every parameter to navigateRow in the same order,
 * adding the fixed trailing arguments 1 and -1, and returns the Boolean that navigateRow gives
 * back. Building the callback does nothing by itself; navigation happens only when it is invoked.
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
 * The lambda keeps the lists, map and state holders passed here, so a callback saved from an
 * earlier call keeps using those references. It differs from the other three wrappers in this
 * package only in the trailing 1 and -1.
 */
internal fun navigateRowOneLeft(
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
        -1
    )
}
