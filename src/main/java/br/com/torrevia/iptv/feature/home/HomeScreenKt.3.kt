/*
 * Builds the home screen's five stacked sections (hero, continue watching, featured, recent movies
 * and series) and wires the D-pad focus links between them. Each section registers its layout
 * bounds in sectionBoundsMap under a fixed index from 0 to 4 through sectionBounds. Vertical moves
 * are handed to helpers such as heroFocusDown and recentMoviesFocusUp. Those helpers all receive
 * the same shared state: focusQueue, sectionOrder, the row list states, the focus requesters,
 * screenScroll, focusedSectionIndex and lastFocusedSection. Selections go through playHeroBanner,
 * openMovie, openSeries and the row item builders, each of which is given navigationLock.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.HomeFeatured
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.UltraText

// Lays out the hero banner, the continue-watching row, the featured row and the two recent rows.
@Composable
private fun HomeScreenSections(
    displayBanner: Banner?,
    heroBanners: List<Banner>,
    navigationLock: MutableState<Boolean>,
    onHeroPlay: (Banner) -> Unit,
    onHeroInfo: (Banner) -> Unit,
    onHeroDetails: () -> Unit,
    heroFocusRequester: FocusRequester,
    featuredFirstFocus: FocusRequester,
    heroSecondaryFocus: FocusRequester,
    continueWatching: List<WatchProgressEntity>,
    continueFallbackFocus: FocusRequester?,
    focusQueue: DpadFocusQueue,
    sectionOrder: List<*>,
    screenScroll: ScrollState,
    continueItems: List<*>,
    lastFocusedSection: MutableState<*>,
    continueListState: LazyListState,
    continueWatchingRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    recentMoviesListState: LazyListState,
    movieRowEntries: List<*>,
    recentSeriesListState: LazyListState,
    seriesRowEntries: List<*>,
    heroHeight: Dp,
    sectionSpacing: Dp,
    continueSectionHeight: Dp,
    rowSectionHeight: Dp,
    recentMovies: List<CatalogItemEntity>,
    recentSeries: List<CatalogItemEntity>,
    seriesFirstFocus: FocusRequester,
    posterUrls: Map<String, String?>,
    rowCardWidth: Dp,
    onMovieSelected: (CatalogItemEntity) -> Unit,
    moviesFirstFocus: FocusRequester,
    onSeriesSelected: (CatalogItemEntity) -> Unit,
    heroIndexState: MutableIntState,
    heroHasFocus: MutableState<Boolean>,
    sectionBoundsMap: SnapshotStateMap<Int, *>,
    focusedSectionIndex: MutableIntState,
    continueRefreshState: State<*>,
    catalogRepository: CatalogRepository,
    continueCardWidth: Dp,
    onContinueSelected: (CatalogItemEntity) -> Unit,
    featuredItems: List<*>,
    featured: HomeFeatured?,
    featuredFallbackItems: List<*>,
) {
    // Reading intValue during composition subscribes this composable to the state, so a change of
    // hero index recomposes the sections.
    val heroIndex = heroIndexState.intValue
    // The count comes from the whole heroBanners list, not from displayBanner, and is passed next
    // to heroIndex.
    val totalBannerCount = heroBanners.size
    // The hero hands focus to the first continue-watching card, or to the fallback when there is none.
    val heroDownFocus = continueWatching.firstOrNull()?.contentKey
        ?.let { continueWatchingRequesters[it] } ?: continueFallbackFocus
    // remember has no keys, so the lambda is created once and keeps writing to the heroHasFocus
    // instance seen on the first composition, even if a different state object is passed later.
    val onHeroFocusChanged = remember { { focused: Boolean -> updateHeroFocus(heroHasFocus, focused) } }

    // Arguments are positional, so their order must match HeroShowcase's parameter list.
    // featuredFirstFocus fills two slots, and the play and info lambdas capture the displayBanner
    // of the current composition.
    HeroShowcase(
        displayBanner,
        heroIndex,
        totalBannerCount,
        { playHeroBanner(onHeroPlay, displayBanner, navigationLock) },
        { openHeroBannerInfo(displayBanner, onHeroInfo, onHeroDetails, navigationLock) },
        heroFocusRequester,
        featuredFirstFocus,
        heroSecondaryFocus,
        heroDownFocus,
        featuredFirstFocus,
        onHeroFocusChanged,
        {
            // Takes the same sixteen arguments, in the same order, as the four recent-row focus
            // helpers below, so all vertical moves work from one shared view of sections, list
            // states and scroll.
            heroFocusDown(
                focusQueue, sectionOrder, heroFocusRequester, continueItems, continueListState,
                continueWatchingRequesters, featuredListState, continueFallbackFocus, recentMoviesListState,
                movieRowEntries, recentSeriesListState, seriesRowEntries, sectionBoundsMap, screenScroll,
                focusedSectionIndex, lastFocusedSection,
            )
        },
        Modifier.fillMaxWidth().height(heroHeight).then(sectionBounds(sectionBoundsMap, 0)),
    )

    // The same sectionSpacing separates each pair of adjacent sections.
    Spacer(modifier = Modifier.height(sectionSpacing))
    // The fixed height keeps this section the same size whether it shows the placeholder or the
    // row, so the bounds recorded under index 1 do not jump when the list empties.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = hd(22f))
            .height(continueSectionHeight)
            .then(sectionBounds(sectionBoundsMap, 1)),
    ) {
        // The title and spacer take their natural height, and the weighted child below fills what
        // is left of continueSectionHeight.
        UltraText("Continuar assistindo", fontSize = hi(18), bold = true)
        Spacer(modifier = Modifier.height(hd(6f)))
        // With no progress entries, the placeholder replaces the LazyRow, so continueListState is
        // not attached to any list. heroDownFocus then resolves to continueFallbackFocus.
        if (continueWatching.isEmpty()) {
            EmptyContinueRow(Modifier.fillMaxWidth().weight(1f))
        } else {
            // overscrollEffect = null turns off the overscroll effect at the row's ends.
            LazyRow(
                modifier = Modifier.fillMaxWidth().weight(1f),
                state = continueListState,
                contentPadding = PaddingValues(horizontal = hd(4f), vertical = hd(4f)),
                horizontalArrangement = Arrangement.spacedBy(hd(12f)),
                overscrollEffect = null,
            ) {
                // The LazyListScope is passed explicitly as the last argument (this), and
                // continueRowItems emits the cards into this row using the shared navigation
                // state.
                continueRowItems(
                    continueWatching, posterUrls, catalogRepository, continueCardWidth, continueWatchingRequesters,
                    heroFocusRequester, continueFallbackFocus, focusQueue, sectionOrder, screenScroll, continueItems,
                    lastFocusedSection, continueListState, featuredListState, recentMoviesListState, movieRowEntries,
                    recentSeriesListState, seriesRowEntries, navigationLock, onContinueSelected, continueRefreshState,
                    sectionBoundsMap, focusedSectionIndex, this,
                )
            }
        }
    }

    Spacer(modifier = Modifier.height(sectionSpacing))
    // The featured section is registered under index 2 and has no empty-state branch, unlike
    // continue watching.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = hd(22f))
            .height(rowSectionHeight)
            .then(sectionBounds(sectionBoundsMap, 2)),
    ) {
        UltraText("Em destaque", fontSize = hi(18), bold = true)
        Spacer(modifier = Modifier.height(hd(6f)))
        LazyRow(
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = featuredListState,
            contentPadding = PaddingValues(horizontal = hd(4f), vertical = hd(4f)),
            horizontalArrangement = Arrangement.spacedBy(hd(12f)),
            overscrollEffect = null,
        ) {
            // Receives both featuredItems and featuredFallbackItems, plus the first-focus
            // requesters of the movies and series rows, so featured cards can link to the rows
            // below.
            featuredRowItems(
                featuredItems, featured, rowCardWidth, featuredFallbackItems, featuredFirstFocus, recentMovies,
                moviesFirstFocus, recentSeries, seriesFirstFocus, focusQueue, sectionOrder, screenScroll,
                heroFocusRequester, continueItems, lastFocusedSection, continueListState, continueWatchingRequesters,
                featuredListState, continueFallbackFocus, recentMoviesListState, movieRowEntries,
                recentSeriesListState, seriesRowEntries, navigationLock, onMovieSelected, sectionBoundsMap,
                focusedSectionIndex, this,
            )
        }
    }

    Spacer(modifier = Modifier.height(sectionSpacing))
    // Up from recent movies goes to continueFallbackFocus, and falls back to the hero requester
    // only when that is null.
    val moviesUpFocus = continueFallbackFocus ?: heroFocusRequester
    // With no recent series there is no row below, so no explicit down target is given.
    val moviesDownFocus = if (recentSeries.isNotEmpty()) seriesFirstFocus else null
    // Registered under index 3. The item lambda routes selection through openMovie together with
    // navigationLock.
    RecentHomeRow(
        "Filmes recentes",
        recentMovies,
        movieRowEntries,
        recentMoviesListState,
        moviesUpFocus,
        moviesDownFocus,
        posterUrls,
        rowCardWidth,
        rowSectionHeight,
        sectionBounds(sectionBoundsMap, 3),
        {
            // The up and down lambdas only forward the shared state. Which section receives focus
            // is decided inside the helper.
            recentMoviesFocusUp(
                focusQueue, sectionOrder, heroFocusRequester, continueItems, continueListState,
                continueWatchingRequesters, featuredListState, continueFallbackFocus, recentMoviesListState,
                movieRowEntries, recentSeriesListState, seriesRowEntries, sectionBoundsMap, screenScroll,
                focusedSectionIndex, lastFocusedSection,
            )
        },
        {
            recentMoviesFocusDown(
                focusQueue, sectionOrder, heroFocusRequester, continueItems, continueListState,
                continueWatchingRequesters, featuredListState, continueFallbackFocus, recentMoviesListState,
                movieRowEntries, recentSeriesListState, seriesRowEntries, sectionBoundsMap, screenScroll,
                focusedSectionIndex, lastFocusedSection,
            )
        },
        { item -> openMovie(onMovieSelected, navigationLock, item) },
    )

    Spacer(modifier = Modifier.height(sectionSpacing))
    // The elvis binds inside the else branch. For example, with no recent movies and a null
    // continueFallbackFocus, up from series lands on heroFocusRequester. With movies present it
    // always goes to moviesFirstFocus.
    val seriesUpFocus = if (recentMovies.isNotEmpty()) moviesFirstFocus else continueFallbackFocus ?: heroFocusRequester
    // Series is the last section (index 4), so its down target is null.
    RecentHomeRow(
        "Séries",
        recentSeries,
        seriesRowEntries,
        recentSeriesListState,
        seriesUpFocus,
        null,
        posterUrls,
        rowCardWidth,
        rowSectionHeight,
        sectionBounds(sectionBoundsMap, 4),
        {
            // Same shared argument list as the other focus helpers, here for moves up out of the
            // series row.
            recentSeriesFocusUp(
                focusQueue, sectionOrder, heroFocusRequester, continueItems, continueListState,
                continueWatchingRequesters, featuredListState, continueFallbackFocus, recentMoviesListState,
                movieRowEntries, recentSeriesListState, seriesRowEntries, sectionBoundsMap, screenScroll,
                focusedSectionIndex, lastFocusedSection,
            )
        },
        {
            recentSeriesFocusDown(
                focusQueue, sectionOrder, heroFocusRequester, continueItems, continueListState,
                continueWatchingRequesters, featuredListState, continueFallbackFocus, recentMoviesListState,
                movieRowEntries, recentSeriesListState, seriesRowEntries, sectionBoundsMap, screenScroll,
                focusedSectionIndex, lastFocusedSection,
            )
        },
        { item -> openSeries(onSeriesSelected, navigationLock, item) },
    )

    // The fixed bottom spacer leaves room below the last row.
    Spacer(modifier = Modifier.height(hd(16f)))
}
