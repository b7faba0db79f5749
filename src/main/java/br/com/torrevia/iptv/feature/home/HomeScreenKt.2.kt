/*
 * Lays out the home screen as one full-size, vertically scrolling column, computing size-dependent
 * dimensions from the available space and handing them to HomeSections. homeScreenBackground
 * measures its box with BoxWithConstraints and derives a clamped scale from the maximum width and
 * height. It provides that scale through LocalHomeUiScale, together with a home-specific
 * BringIntoViewSpec. It then derives gap, chunk and banner sizes and passes them to HomeSections
 * along with every caller-supplied list, state, focus requester and callback. Two states are
 * shared with HomeSections: heightState is written here from the laid-out size and read there as
 * contentHeight, and scrollState drives this column's scroll and is also handed down.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlin.math.min

/**
 * Carries the home UI scale through the composition; compositionLocalOf means a new scale after a
 * resize recomposes only the composables that read it.
 */
private val LocalHomeUiScale =
    compositionLocalOf {
        // Value seen by readers with no provider above them; homeScreenBackground always provides
        // its own computed scale instead.
        1f
    }

/**
 * Every parameter is forwarded to HomeSections, a few under other names: searchFocusRequester as
 * search, homeProgressMap as progressMap and heightState as contentHeight. scrollState is also
 * used here for the column's scroll, and only the dimension values are computed locally.
 */
@Composable
private fun androidx.compose.foundation.layout.BoxScope.homeScreenBackground(
    heightState: androidx.compose.runtime.MutableIntState,
    scrollState: androidx.compose.foundation.ScrollState,
    banner: br.com.torrevia.iptv.core.model.Banner,
    banners: List<br.com.torrevia.iptv.core.model.Banner>,
    selectedBannerId: MutableState<String?>,
    onBannerClick: (br.com.torrevia.iptv.core.model.Banner) -> Unit,
    onBannerFocused: (br.com.torrevia.iptv.core.model.Banner) -> Unit,
    onBannerPlay: () -> Unit,
    heroFocusRequester: FocusRequester,
    railFocusRequester: FocusRequester,
    gridFocusRequester: FocusRequester,
    bannerIds: List<String>,
    footerFocusRequester: FocusRequester,
    focusQueue: DpadFocusQueue,
    continueWatching: List<br.com.torrevia.iptv.core.model.ContinueWatchingItem>,
    favorites: List<br.com.torrevia.iptv.core.model.Favorite>,
    favoritesLoading: MutableState<Boolean>,
    railListState: LazyListState,
    bannerIdToIndex: Map<String, Int>,
    continueLazyListState: LazyListState,
    currentProgramLazyListState: LazyListState,
    currentProgramList: List<br.com.torrevia.iptv.core.model.CurrentProgram>,
    featuredLiveLazyListState: LazyListState,
    featuredLiveChannels: List<br.com.torrevia.iptv.core.model.Channel>,
    popularMoviesList: List<br.com.torrevia.iptv.core.model.Media>,
    trendingSeriesList: List<br.com.torrevia.iptv.core.model.SeriesSummary>,
    seriesTrackFocusRequester: FocusRequester,
    seriesRailIdToIndex: Map<String, Int>,
    onSeriesSelected: (br.com.torrevia.iptv.core.model.SeriesSummary) -> Unit,
    searchFocusRequester: FocusRequester,
    onSearchClick: (String) -> Unit,
    lastContentIndex: androidx.compose.runtime.MutableIntState,
    selectedContentTabIndex: androidx.compose.runtime.MutableState<Int>,
    homeProgressMap: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Float>,
    isLoading: androidx.compose.runtime.State<Boolean>,
    catalogRepository: CatalogRepository,
    onRetry: (String) -> Unit,
    fallbackItems: List<br.com.torrevia.iptv.core.model.ContinueWatchingItem>,
    featured: br.com.torrevia.iptv.core.model.HomeFeatured?,
    sections: List<br.com.torrevia.iptv.core.model.PlaylistSection>
) {
    // BoxWithConstraints exposes maxWidth and maxHeight in dp, so scale and chunk follow the real
    // available space. The height stored in heightState comes from IntSize and is in pixels, not
    // dp.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                // Keeps track of the laid-out height of the home content.
                .onGloballyPositioned { heightState.intValue = it.size.height },
    ) {
        // UI scale relative to a 960x486 design size.
        val scale = min(maxWidth.value / 960f, maxHeight.value / 486f).coerceIn(0.6f, 2.4f)
        // Read before the provider below replaces it, because inside that block current would
        // return HomeVerticalBringIntoViewSpec and the platform default could no longer be
        // restored for HomeSections.
        val defaultBringIntoViewSpec = LocalBringIntoViewSpec.current
        // Worked scale: at 960x540 dp the ratios are 1.0 and 1.11, so scale is 1.0; at 1920x1080
        // dp it is min(2.0, 2.22) = 2.0; at 400 dp wide the ratio 0.42 is raised to the 0.6 floor.
        CompositionLocalProvider(
            LocalHomeUiScale provides scale,
            LocalBringIntoViewSpec provides HomeVerticalBringIntoViewSpec,
        ) {
            val gap = hd(10f)
            // Just under half of the height left after subtracting hd(12f); for example, a 540.dp
            // box with hd(12f) at 12.dp gives 528 * 0.49 = 258.72.dp.
            val chunk = (maxHeight - hd(12f)) * 0.49f
            val wAgenda = hd(168f)
            val hAgenda = hd(119f)
            val innerPropagandaBanner = hd(82f)
            // Width left in wAgenda after innerPropagandaBanner, never below hd(42f); with 168.dp
            // and 82.dp it is 86.dp, and if the difference falls under the floor the floor is
            // used.
            val bannerWidth = (wAgenda - innerPropagandaBanner).coerceAtLeast(hd(42f))
            val agandaVideo = hd(39f)
            // Height left in hAgenda after agandaVideo, with the same hd(42f) floor, then
            // multiplied by 16/9; 119.dp minus 39.dp gives 80.dp, so bannerHeight is about
            // 142.2.dp.
            val bannerHeight =
                ((hAgenda - agandaVideo).coerceAtLeast(hd(42f)) * (16f / 9f))
            // Composed inside the outer provider, so this column's vertical scroll uses
            // HomeVerticalBringIntoViewSpec when focus moves to a child that must be brought into
            // view.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Restores the captured default for everything inside HomeSections, so nested
                // scrollables there bring focused items into view with the default spec and only
                // the outer column uses the home-specific one.
                CompositionLocalProvider(LocalBringIntoViewSpec provides defaultBringIntoViewSpec) {
                    HomeSections(
                        banner = banner,
                        banners = banners,
                        selectedBannerId = selectedBannerId,
                        onBannerClick = onBannerClick,
                        onBannerFocused = onBannerFocused,
                        onBannerPlay = onBannerPlay,
                        heroFocusRequester = heroFocusRequester,
                        railFocusRequester = railFocusRequester,
                        gridFocusRequester = gridFocusRequester,
                        bannerIds = bannerIds,
                        footerFocusRequester = footerFocusRequester,
                        focusQueue = focusQueue,
                        continueWatching = continueWatching,
                        scrollState = scrollState,
                        favorites = favorites,
                        favoritesLoading = favoritesLoading,
                        railListState = railListState,
                        bannerIdToIndex = bannerIdToIndex,
                        continueLazyListState = continueLazyListState,
                        currentProgramLazyListState = currentProgramLazyListState,
                        currentProgramList = currentProgramList,
                        featuredLiveLazyListState = featuredLiveLazyListState,
                        featuredLiveChannels = featuredLiveChannels,
                        chunk = chunk,
                        gap = gap,
                        wAgenda = wAgenda,
                        hAgenda = hAgenda,
                        popularMoviesList = popularMoviesList,
                        trendingSeriesList = trendingSeriesList,
                        seriesTrackFocusRequester = seriesTrackFocusRequester,
                        seriesRailIdToIndex = seriesRailIdToIndex,
                        onSeriesSelected = onSeriesSelected,
                        bannerHeight = bannerHeight,
                        bannerWidth = bannerWidth,
                        search = searchFocusRequester,
                        onSearchClick = onSearchClick,
                        lastContentIndex = lastContentIndex,
                        featured = featured,
                        sections = sections,
                        selectedContentTabIndex = selectedContentTabIndex,
                        progressMap = homeProgressMap,
                        contentHeight = heightState,
                        isLoading = isLoading,
                        catalogRepository = catalogRepository,
                        onRetry = onRetry,
                        fallbackItems = fallbackItems,
                    )
                }
            }
        }
    }
}
