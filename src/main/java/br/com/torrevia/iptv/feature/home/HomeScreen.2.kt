package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.HomeFeaturedItem
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import kotlin.math.roundToInt

// Helpers of the HomeScreen top-level functions: keys of the listed items,
// the scroll reveal of a section, row-to-row focus navigation, and the
// tracking of section bounds.
private fun watchProgressLabel(it: WatchProgressEntity): CharSequence = "${it.contentKey}:${it.updatedAt}"

/**
 * Id, image and content id together form the key, e.g. id 5, imageUrl "a.png", contentId 9 gives
 * "5:a.png:9", so a changed image yields a new key.
 */
private fun bannerKey(it: br.com.torrevia.iptv.core.model.Banner): CharSequence = "${it.id}:${it.imageUrl}:${it.contentId}"

private fun featuredKey(it: br.com.torrevia.iptv.core.model.HomeFeaturedItem): CharSequence = "${it.contentId}:${it.backdrop}"

// Waits one frame before and one frame after scrolling the section into view.
private suspend fun revealSection(
    bounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    homeScroll: ScrollState,
    viewportHeight: MutableIntState,
    row: Int
) {
    // The first frame lets the section's onGloballyPositioned write its current bounds before they
    // are read.
    withFrameNanos { }
    // A section with no recorded bounds yet is treated as top 0 and height 0.
    val (top, height) = bounds[row] ?: (0 to 0)
    val target = HomeNavigationPolicy.scrollTarget(
        row = row,
        sectionTop = top,
        sectionHeight = height,
        currentScroll = homeScroll.value,
        viewportHeight = viewportHeight.intValue
    )
    homeScroll.scrollTo(target)
    // The second frame lets the scroll settle before the caller requests focus on the revealed
    // section.
    withFrameNanos { }
}

private fun navigateRow(
    rowFocus: DpadFocusQueue,
    mainClusterOrder: List<Int>,
    heroPrimaryFocusRequester: FocusRequester,
    continueWatchingKeys: List<String>,
    continueListState: LazyListState,
    continueFocusRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    firstFeaturedRequester: FocusRequester,
    recentMovieListState: LazyListState,
    recentMovieRequesters: List<FocusRequester>,
    recentSeriesListState: LazyListState,
    recentSeriesRequesters: List<FocusRequester>,
    sectionBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    homeScroll: ScrollState,
    homeViewportHeight: MutableIntState,
    lastFocusedContinueKey: MutableState<String?>,
    row: Int,
    direction: Int
): Boolean {
    val current = rowFocus.currentIndex(row)
    val next = HomeNavigationPolicy.nextRow(
        currentRow = current,
        mainClusterOrder = mainClusterOrder,
        direction = direction
    )
    if (next != null) {
        // For each target, the section is scrolled into view before focus is requested in it.
        rowFocus.moveTo(next) { target ->
            revealSection(sectionBounds, homeScroll, homeViewportHeight, target)
            when (target) {
                // hero
                0 -> heroPrimaryFocusRequester.requestFocus()
                // continue watching
                1 -> {
                    // indexOf gives -1 when the remembered key is null or no longer listed, so
                    // focus falls back to the first item.
                    val index = continueWatchingKeys.indexOf(lastFocusedContinueKey.value).coerceAtLeast(0)
                    DpadNavigation.focusListItem(
                        state = continueListState,
                        targetIndex = index,
                        targetFocusRequester = continueFocusRequesters[continueWatchingKeys.getOrNull(index)]
                    )
                }
                // featured
                2 -> {
                    DpadNavigation.focusListItem(
                        state = featuredListState,
                        targetIndex = 0,
                        targetFocusRequester = firstFeaturedRequester
                    )
                }
                // recent movies
                3 -> {
                    DpadNavigation.focusListItem(
                        state = recentMovieListState,
                        targetIndex = 0,
                        targetFocusRequester = recentMovieRequesters.firstOrNull()
                    )
                }
                // recent series
                4 -> {
                    DpadNavigation.focusListItem(
                        state = recentSeriesListState,
                        targetIndex = 0,
                        targetFocusRequester = recentSeriesRequesters.firstOrNull()
                    )
                }
            }
        }
    }
    // Always true, even when there is no next row in that direction.
    return true
}

// Records the section's top offset and height in its parent.
private fun sectionBounds(bounds: SnapshotStateMap<Int, Pair<Int, Int>>, row: Int): Modifier =
    Modifier.onGloballyPositioned { coordinates ->
        bounds[row] = coordinates.positionInParent().y.roundToInt() to coordinates.size.height
    }
