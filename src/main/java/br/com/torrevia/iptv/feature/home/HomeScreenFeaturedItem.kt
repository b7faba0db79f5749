/*
 * Renders one featured poster on the home screen and wires its D-pad focus to the neighbouring
 * rows. Up goes to the last focused continue-watching card, falling back to the hero info button;
 * down goes to the first recent movie, otherwise the first recent series. The up, down and click
 * handlers are built by featuredDpadUp, featuredDpadDown and featuredClick and cached with
 * remember, so they are rebuilt only when one of their key objects changes.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

/**
 * Expects index to be valid for items, because items[index] throws otherwise; featuredRequesters
 * may be shorter, which leaves the card with a null requester.
 */
@Composable
internal fun LazyItemScope.featuredHomeItem(
    index: Int,
    items: List<CatalogItemEntity>,
    featuredRequesters: List<FocusRequester>,
    heroInfoRequester: FocusRequester,
    recentMovies: List<CatalogItemEntity>,
    recentMovieFirst: FocusRequester?,
    recentSeries: List<CatalogItemEntity>,
    recentSeriesFirst: FocusRequester?,
    featuredWidth: Float,
    focusQueue: DpadFocusQueue,
    visibleRows: List<HomeRowUi>,
    homeScroll: ScrollState,
    heroPlayRequester: FocusRequester,
    continueKeys: List<String>,
    lastFocusedContinueKey: MutableState<String?>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    firstFeatured: FocusRequester,
    recentMovieState: LazyListState,
    recentMovieRequests: List<FocusRequester>,
    recentSeriesState: LazyListState,
    recentSeriesRequests: List<FocusRequester>,
    activatedFocusKey: MutableState<String?>,
    onOpenCatalogItem: (CatalogItemEntity) -> Unit,
    rowBounds: SnapshotStateMap<String, Pair<Int, Int>>,
    viewportHeight: MutableIntState
) {
    // Reading lastFocusedContinueKey.value here makes the card recompose when that key changes; a
    // key with no entry in continueRequesters also falls back to heroInfoRequester.
    HomeFeaturedPosterCard(
        item = items[index],
        featuredWidth = featuredWidth,
        requester = featuredRequesters.getOrNull(index),
        up = lastFocusedContinueKey.value?.let(continueRequesters::get)
            ?: heroInfoRequester,
        down = when {
            // Movies win whenever the list is non-empty, even if recentMovieFirst is null, in
            // which case down has no target and series are not tried.
            recentMovies.isNotEmpty() -> recentMovieFirst
            recentSeries.isNotEmpty() -> recentSeriesFirst
            else -> null
        },
        onDpadUp = remember(
            focusQueue,
            visibleRows,
            homeScroll,
            heroPlayRequester,
            continueKeys,
            lastFocusedContinueKey,
            continueListState,
            continueRequesters,
            featuredListState,
            firstFeatured,
            recentMovieState,
            recentMovieRequests,
            recentSeriesState,
            recentSeriesRequests
        ) {
            // The remember block runs featuredDpadUp during composition and caches what it returns
            // as the handler, so it is not called on each key press.
            featuredDpadUp(
                focusQueue,
                visibleRows,
                homeScroll,
                heroPlayRequester,
                continueKeys,
                lastFocusedContinueKey,
                continueListState,
                continueRequesters,
                featuredListState,
                firstFeatured,
                recentMovieState,
                recentMovieRequests,
                recentSeriesState,
                recentSeriesRequests,
                rowBounds,
                viewportHeight
            )
        },
        onDpadDown = remember(
            focusQueue,
            visibleRows,
            homeScroll,
            heroPlayRequester,
            continueKeys,
            lastFocusedContinueKey,
            continueListState,
            continueRequesters,
            featuredListState,
            firstFeatured,
            recentMovieState,
            recentMovieRequests,
            recentSeriesState,
            recentSeriesRequests
        ) {
            // Built the same way as the up handler and cached under the same remember keys.
            featuredDpadDown(
                focusQueue,
                visibleRows,
                homeScroll,
                heroPlayRequester,
                continueKeys,
                lastFocusedContinueKey,
                continueListState,
                continueRequesters,
                featuredListState,
                firstFeatured,
                recentMovieState,
                recentMovieRequests,
                recentSeriesState,
                recentSeriesRequests,
                rowBounds,
                viewportHeight
            )
        },
        onClick = remember(activatedFocusKey, items[index], onOpenCatalogItem) {
            // Keyed on the item itself, so a different item at this index gets a fresh click
            // handler.
            featuredClick(activatedFocusKey, items[index], onOpenCatalogItem)
        }
    )
}
