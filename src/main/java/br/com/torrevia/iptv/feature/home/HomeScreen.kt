/*
 * Builds a TV home page as one vertically scrolling column: a rotating hero banner, then rows for
 * continue watching, featured items, recent movies and platforms. HomeScreen collects catalog
 * flows, filters out adult content, resolves the featured items and owns every focus requester,
 * list state and the section-bounds map, then hands all of it to HomeScreenContent for drawing. Up
 * and down presses go through navigateRow, which picks the next visible section, scrolls it into
 * view with revealSection using the bounds that sectionBounds records, and focuses an item there.
 * Activating an item stores a row key, so a later rise of restoreFocusSignal can put focus back on
 * that item. All sizes pass through hd and hi, which multiply by LocalHomeUiScale.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.runtime.State
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.foundation.verticalScroll
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import br.com.torrevia.iptv.core.assets.rememberPortalAssetModel
import br.com.torrevia.iptv.bannerCatalogType
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppAppearance
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.HomeFeatured
import br.com.torrevia.iptv.core.model.HomeFeaturedItem
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.ScreenBackground
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import kotlin.collections.listOf
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.delay

/**
 * Holds all home state and wires it together; apart from ScreenBackground and HomeScreenContent it
 * draws nothing itself. Every flow starts from an empty list, so the first frames show a mostly
 * empty page that fills in as the catalog emits. When contentEntryRequester is given, it replaces
 * the local requester of the hero play button. restoreFocusSignal must rise for each restore
 * request, because only values above the last handled one are acted on.
 */
@Composable
fun HomeScreen(
    banners: List<Banner>,
    appearance: AppAppearance,
    homeFeatured: HomeFeatured,
    provisioning: IptvProvisioning,
    catalog: CatalogRepository,
    onOpenMovies: () -> Unit,
    onOpenSeriesCategory: (String) -> Unit,
    onPlayBanner: (Banner) -> Unit,
    onOpenBannerInfo: (Banner) -> Unit,
    onOpenCatalogItem: (CatalogItemEntity) -> Unit,
    onResume: (WatchProgressEntity) -> Unit,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    restoreFocusSignal: Int = 0,
) {
    // Up to 60 recent movies are read. The adult filter below runs before take(20), so the row
    // keeps up to 20 entries out of these 60 after filtering.
    val recentMovies by catalog.recent("movie", 60).collectAsState(initial = emptyList())
    val continueWatching by catalog.continueWatching(30).collectAsState(initial = emptyList())
    // Movie and series categories are read only to find adult category ids and to build the
    // platform cards.
    val movieCategories by catalog.categories("movie").collectAsState(initial = emptyList())
    val seriesCategories by catalog.categories("series").collectAsState(initial = emptyList())
    // Ids of every movie or series category that AdultContentPolicy.isAdult flags, kept in a
    // HashSet for the lookups in the filters below. The set is rebuilt only when either category
    // list changes.
    val hiddenAdultCategoryIds = remember(movieCategories, seriesCategories) {
        (movieCategories + seriesCategories).filter { AdultContentPolicy.isAdult(it) }.mapTo(HashSet()) { it.id }
    }
    // Drops entries whose category is hidden or whose title isAdultText flags, then keeps the
    // first 20. For example, 30 entries with 4 flagged leave 26, which are cut to 20.
    val visibleContinueWatching = remember(continueWatching, hiddenAdultCategoryIds) {
        continueWatching
            .filterNot { hiddenAdultCategoryIds.contains(it.categoryId) || AdultContentPolicy.isAdultText(it.title) }
            .take(20)
    }
    // Only the content keys form this key, so the poster map reloads when entries are added,
    // removed or reordered. It does not reload when an entry's playback position or timestamp
    // changes.
    val continuePostersKey = remember(visibleContinueWatching) {
        visibleContinueWatching.joinToString("|") { it.contentKey }
    }
    // Maps each content key to the poster to display. It starts empty, so cards first fall back to
    // their own poster field. If progressDisplayPosters throws, each entry's own poster is used
    // instead.
    val continuePosters = produceState(
        initialValue = emptyMap<String, String>(),
        key1 = continuePostersKey
    ) {
        value = runCatching { catalog.progressDisplayPosters(visibleContinueWatching) }
            .getOrElse { visibleContinueWatching.associate { it.contentKey to it.poster } }
    }
    // Same filtering as for continue watching: hidden categories and adult titles go first, then
    // at most 20 remain.
    val visibleRecentMovies = remember(recentMovies, hiddenAdultCategoryIds) {
        recentMovies
            .filterNot { hiddenAdultCategoryIds.contains(it.categoryId) || AdultContentPolicy.isAdultText(it.title) }
            .take(20)
    }
    // Platform cards come from HomePlatformPolicy.cards, which combines the configured platforms
    // with the series categories. They are recomputed when either input changes.
    val platformCards = remember(homeFeatured.platforms, seriesCategories) {
        HomePlatformPolicy.cards(homeFeatured.platforms, seriesCategories)
    }

    // Stable requesters for the first recent-movie card and the first platform card. They are
    // reused as the index-0 entries of the requester lists below, so other rows can target these
    // first cards even after the lists are rebuilt.
    val movieFocus = remember { FocusRequester() }
    val platformFocus = remember { FocusRequester() }
    val recentMovieKeys = visibleRecentMovies.map { it.key }
    val platformKeys = platformCards.map { it.key }
    // Rebuilt only when the key list changes. Entry 0 is movieFocus and the others are fresh
    // requesters, so three keys yield [movieFocus, new, new].
    val recentMovieRequesters = remember(recentMovieKeys) {
        recentMovieKeys.mapIndexed { index, _ -> if (index == 0) movieFocus else FocusRequester() }
    }
    // Same scheme for platforms, with platformFocus at index 0.
    val platformRequesters = remember(platformKeys) {
        platformKeys.mapIndexed { index, _ -> if (index == 0) platformFocus else FocusRequester() }
    }
    val movieListState = rememberLazyListState()
    val platformListState = rememberLazyListState()
    // True while any part of the hero holds focus. It pauses the banner rotation and pins the page
    // to the top.
    val heroFocused = remember { mutableStateOf(false) }
    // Key of the item last activated, saved across recreation. The restore effect looks it up
    // among the continue keys, under the recent:movie: and recent:series: prefixes, among the
    // featured keys, and as the names hero:play and hero:info.
    val lastFocusedRowKey = rememberSaveable { mutableStateOf<String?>(null) }
    // Highest restoreFocusSignal already acted on. It is also saved, so a recreated screen does
    // not replay a signal it has already handled.
    val lastHandledRestoreToken = rememberSaveable { mutableIntStateOf(0) }
    val heroIndex = remember { mutableIntStateOf(0) }
    // Built from banner titles only. A new banner list with the same titles in the same order
    // keeps the same key, so the effects keyed on it do not restart.
    val bannersKey = remember(banners) { banners.joinToString("|") { it.title } }
    val fallbackHeroPlayFocus = remember { FocusRequester() }
    // A caller-supplied requester takes the place of the local one, so the caller can focus the
    // play button directly.
    val heroPlayFocus = contentEntryRequester ?: fallbackHeroPlayFocus
    val heroInfoFocus = remember { FocusRequester() }
    val continueKeys = remember(visibleContinueWatching) { visibleContinueWatching.map { it.contentKey } }
    // One requester per continue key, held in a map; entries that share a content key share one
    // requester.
    val continueRequesters = remember(continueKeys) { continueKeys.associateWith { FocusRequester() } }
    val continueListState = rememberLazyListState()
    // Key of the continue card focused last. It resets to the first key whenever the key list
    // changes, is null when the list is empty, and navigateRow reads it to return to that card.
    val focusedContinueKey = remember(continueKeys) { mutableStateOf(continueKeys.firstOrNull()) }
    val featuredMovieFocus = remember { FocusRequester() }
    val featuredSeriesFocus = remember { FocusRequester() }

    // Restarts the hero at the first banner whenever the titles change. Until this runs, an index
    // past the end of a shorter list makes getOrNull below yield null.
    LaunchedEffect(bannersKey) {
        heroIndex.intValue = 0
    }
    // Advances every 14 seconds while the hero is unfocused and there are at least two banners.
    // Focusing the hero cancels the loop, and losing focus starts a fresh full wait. With 3
    // banners the index runs 0, 1, 2, 0 and so on.
    LaunchedEffect(bannersKey, heroFocused.value) {
        if (heroFocused.value) return@LaunchedEffect
        while (banners.size > 1) {
            delay(14_000L)
            heroIndex.intValue = (heroIndex.intValue + 1) % banners.size
        }
    }
    // Null when there are no banners; the hero buttons then fall back to onOpenMovies.
    val currentBanner = banners.getOrNull(heroIndex.intValue)

    // Joins content id and title per configured item. Resolution reruns only when these change,
    // not when a configured backdrop alone changes.
    val featuredMoviesKey = remember(homeFeatured.movies) {
        homeFeatured.movies.joinToString("|") { "${it.contentId}:${it.title}" }
    }
    // Resolves configured movies against the local catalog and stays empty until the lookup
    // finishes. Items missing from the catalog are skipped. A non-blank configured backdrop
    // replaces the catalog backdrop; a blank one keeps the catalog's.
    val featuredMovies by produceState(emptyList<CatalogItemEntity>(), featuredMoviesKey) {
        value = resolveHomeFeatured(homeFeatured.movies, "movie", catalog)
    }
    val featuredSeriesKey = remember(homeFeatured.series) {
        homeFeatured.series.joinToString("|") { "${it.contentId}:${it.title}" }
    }
    val featuredSeries by produceState(emptyList<CatalogItemEntity>(), featuredSeriesKey) {
        value = resolveHomeFeatured(homeFeatured.series, "series", catalog)
    }
    // Item keys for each featured list; the requester lists below are rebuilt when these change.
    val featuredMovieKeys = remember(featuredMovies) { featuredMovies.map { it.key } }
    val featuredSeriesKeys = remember(featuredSeries) { featuredSeries.map { it.key } }
    // Index 0 of each list is the stable featured requester and the rest are fresh, so the first
    // card of each kind keeps one requester across reloads.
    val featuredMovieRequesters = remember(featuredMovieKeys) {
        List(featuredMovieKeys.size) { if (it == 0) featuredMovieFocus else FocusRequester() }
    }
    val featuredSeriesRequesters = remember(featuredSeriesKeys) {
        List(featuredSeriesKeys.size) { if (it == 0) featuredSeriesFocus else FocusRequester() }
    }
    val featuredListState = rememberLazyListState()
    // Movies come first, then series, in a single row. The requesters are joined in the same
    // order, so index i of featuredItems pairs with index i of featuredRequesters.
    val featuredItems = featuredMovies + featuredSeries
    val featuredRequesters = featuredMovieRequesters.take(featuredMovies.size) +
        featuredSeriesRequesters.take(featuredSeries.size)
    // Null when both featured lists are empty; HomeScreenContent then uses FocusRequester.Default
    // in its place.
    val firstFeaturedRequester = featuredRequesters.firstOrNull()
    // Backdrop per item key. If a movie and a series share a key, associate keeps the later entry,
    // which is the series.
    val featuredBackdrops = remember(featuredItems) { featuredItems.associate { it.key to it.backdrop } }

    val pageScroll = rememberScrollState()
    val homeScope = rememberCoroutineScope()
    // A single queue, built once per coroutine scope and shared by every row, through which
    // navigateRow performs section moves.
    val rowScrollQueue = remember(homeScope) { DpadFocusQueue(homeScope) }
    // Maps a section number to its (top, height) in pixels. sectionBounds fills it on layout and
    // revealSection reads it; a section that is not drawn has no entry.
    val rowBounds = remember { mutableStateMapOf<Int, Pair<Int, Int>>() }
    // Visible page height in pixels. It starts at 1, and HomeScreenContent keeps it at 1 or more.
    val pageViewportHeight = remember { mutableIntStateOf(1) }

    // Sections that currently have content: 0 hero, 1 continue, 2 featured, 3 movies, 4 platforms.
    val visibleSections = buildList {
        // The hero is always a navigation stop; the other sections are stops only when they have
        // items. Section 1 is therefore left out when empty, even though its placeholder is still
        // drawn.
        add(0)
        if (visibleContinueWatching.isNotEmpty()) add(1)
        if (featuredItems.isNotEmpty()) add(2)
        if (visibleRecentMovies.isNotEmpty()) add(3)
        if (platformCards.isNotEmpty()) add(4)
    }

    LaunchedEffect(heroFocused.value) {
        // Keep the page at the top while the hero has focus.
        if (heroFocused.value) pageScroll.scrollTo(0)
    }

    // Puts focus back on the last activated item once for each new restore signal.
    LaunchedEffect(restoreFocusSignal, continueKeys, featuredMovieKeys, featuredSeriesKeys, recentMovieKeys, platformKeys) {
        // Each signal value is handled at most once. Recompositions and list reloads that restart
        // this effect do nothing once the current value has been recorded.
        if (restoreFocusSignal <= lastHandledRestoreToken.intValue) return@LaunchedEffect
        // With no activated item there is nothing to restore. The token stays unchanged here, so a
        // later signal is still handled.
        val key = lastFocusedRowKey.value ?: return@LaunchedEffect
        // Continue keys are matched whole. A match reveals section 1 and focuses the card through
        // the map entry for that key.
        val continueIndex = continueKeys.indexOf(key)
        if (continueIndex >= 0) {
            revealSection(rowBounds, pageScroll, pageViewportHeight, 1)
            DpadNavigation.focusListItem(continueListState, continueIndex, continueRequesters[key])
        } else if (key.startsWith("recent:movie:")) {
            val index = recentMovieKeys.indexOf(key.removePrefix("recent:movie:"))
            if (index >= 0) {
                revealSection(rowBounds, pageScroll, pageViewportHeight, 3)
                DpadNavigation.focusListItem(movieListState, index, recentMovieRequesters[index])
            }
        } else if (key.startsWith("recent:series:")) {
            // The platform row's click handler writes recent:series:, so this lookup runs over
            // platformKeys and reveals section 4.
            val index = platformKeys.indexOf(key.removePrefix("recent:series:"))
            if (index >= 0) {
                revealSection(rowBounds, pageScroll, pageViewportHeight, 4)
                DpadNavigation.focusListItem(platformListState, index, platformRequesters[index])
            }
        } else {
            // Keys and requesters are joined movies first, then series, matching the featured row,
            // so a key's index here is its index in the row.
            val featuredKeys = featuredMovieKeys + featuredSeriesKeys
            val restoreRequesters = featuredMovieRequesters.take(featuredMovieKeys.size) +
                featuredSeriesRequesters.take(featuredSeriesKeys.size)
            val featuredIndex = featuredKeys.indexOf(key)
            if (featuredIndex >= 0) {
                revealSection(rowBounds, pageScroll, pageViewportHeight, 2)
                DpadNavigation.focusListItem(featuredListState, featuredIndex, restoreRequesters.getOrNull(featuredIndex))
            } else {
                // Only the two hero button names remain. Any other key leaves the effect before
                // the token is saved, so the restore is tried again when one of the key lists
                // changes, for example after a row finishes loading.
                val requester = when (key) {
                    "hero:play" -> heroPlayFocus
                    "hero:info" -> heroInfoFocus
                    else -> null
                } ?: return@LaunchedEffect
                revealSection(rowBounds, pageScroll, pageViewportHeight, 0)
                requester.requestFocus()
            }
        }
        lastHandledRestoreToken.intValue = restoreFocusSignal
    }

    ScreenBackground("", scrim = Color.Transparent) {
        HomeScreenContent(
            pageViewportHeight,
            pageScroll,
            currentBanner,
            banners,
            lastFocusedRowKey,
            onPlayBanner,
            onOpenBannerInfo,
            onOpenMovies,
            heroPlayFocus,
            heroInfoFocus,
            topNavRequester,
            visibleContinueWatching,
            firstFeaturedRequester,
            rowScrollQueue,
            visibleSections,
            continueKeys,
            focusedContinueKey,
            continueListState,
            continueRequesters,
            featuredListState,
            movieListState,
            recentMovieRequesters,
            platformListState,
            platformRequesters,
            visibleRecentMovies,
            platformCards,
            platformFocus,
            featuredBackdrops,
            onOpenCatalogItem,
            movieFocus,
            onOpenSeriesCategory,
            heroIndex,
            heroFocused,
            rowBounds,
            continuePosters,
            catalog,
            onResume,
            featuredItems,
            homeFeatured,
            featuredRequesters,
        )
    }
}

private const val BANNER_INTERVAL_MS = 14_000L

/** Não rola automaticamente para trazer o item focado à vista. */
private val HomeVerticalBringIntoViewSpec = object : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
}

/**
 * Scale factor for every home size. It is 1 unless a caller provides another value, so hd(22f) is
 * 22.dp by default.
 */
private val LocalHomeUiScale = compositionLocalOf { 1f }

/** Escala um valor em dp pelo fator de UI da home. */
@Composable
private fun hd(value: Float): Dp = Dp(value * LocalHomeUiScale.current)

/** Escala um valor inteiro pelo fator de UI da home, nunca abaixo de 1. */
@Composable
private fun hi(value: Int): Int = (value * LocalHomeUiScale.current).roundToInt().coerceAtLeast(1)

// Helpers of the HomeScreen top-level functions: keys of the listed items,
// the scroll reveal of a section, row-to-row focus navigation, and the
// tracking of section bounds.
private fun watchProgressLabel(it: WatchProgressEntity): CharSequence = "${it.contentKey}:${it.updatedAt}"

private fun bannerKey(it: br.com.torrevia.iptv.core.model.Banner): CharSequence = "${it.id}:${it.imageUrl}:${it.contentId}"

private fun featuredKey(it: br.com.torrevia.iptv.core.model.HomeFeaturedItem): CharSequence = "${it.contentId}:${it.backdrop}"

// Waits one frame before and one frame after scrolling the section into view.
private suspend fun revealSection(
    bounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    homeScroll: ScrollState,
    viewportHeight: MutableIntState,
    row: Int
) {
    // The first frame lets a section that was just composed record its bounds before they are
    // read.
    withFrameNanos { }
    // A section with no recorded bounds is treated as top 0 and height 0.
    val (top, height) = bounds[row] ?: (0 to 0)
    // HomeNavigationPolicy chooses the scroll offset from the section's top and height, the
    // current scroll and the viewport height.
    val target = HomeNavigationPolicy.scrollTarget(
        row = row,
        top = top,
        height = height,
        scroll = homeScroll.value,
        viewport = viewportHeight.intValue
    )
    // scrollTo jumps without animation. The frame after it lets the rows at the new offset be laid
    // out before the caller requests focus in them.
    homeScroll.scrollTo(target)
    withFrameNanos { }
}

/**
 * Moves focus one visible section up (direction -1) or down (+1). It returns true in every case,
 * so callers report the key press as handled even when no section lies in that direction. The
 * queue's current index for the row and HomeNavigationPolicy.nextRow pick the target. The move
 * runs inside the queue, which reveals the target section before focusing an item in it.
 */
internal fun navigateRow(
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
        current = current,
        visibleRows = mainClusterOrder,
        delta = direction
    )
    if (next != null) {
        rowFocus.moveTo(next) { target ->
            revealSection(sectionBounds, homeScroll, homeViewportHeight, target)
            when (target) {
                // hero
                0 -> heroPrimaryFocusRequester.requestFocus()
                // continue watching
                1 -> {
                    // Returns to the continue card focused last. indexOf gives -1 when the stored
                    // key is null or gone, and that is coerced to 0. So keys [a, b, c] with b
                    // stored focus index 1, and with nothing stored, index 0.
                    val index = continueWatchingKeys.indexOf(lastFocusedContinueKey.value).coerceAtLeast(0)
                    DpadNavigation.focusListItem(
                        state = continueListState,
                        index = index,
                        requester = continueFocusRequesters[continueWatchingKeys.getOrNull(index)]
                    )
                }
                // featured
                2 -> {
                    // The featured, recent-movie and platform sections are entered at index 0 with
                    // the row's first requester. An empty requester list passes null.
                    DpadNavigation.focusListItem(
                        state = featuredListState,
                        index = 0,
                        requester = firstFeaturedRequester
                    )
                }
                // recent movies
                3 -> {
                    DpadNavigation.focusListItem(
                        state = recentMovieListState,
                        index = 0,
                        requester = recentMovieRequesters.firstOrNull()
                    )
                }
                // recent series
                4 -> {
                    DpadNavigation.focusListItem(
                        state = recentSeriesListState,
                        index = 0,
                        requester = recentSeriesRequesters.firstOrNull()
                    )
                }
            }
        }
    }
    return true
}

// Records the section's top offset and height in its parent.
private fun sectionBounds(bounds: SnapshotStateMap<Int, Pair<Int, Int>>, row: Int): Modifier =
    Modifier.onGloballyPositioned { coordinates ->
        bounds[row] = coordinates.positionInParent().y.roundToInt() to coordinates.size.height
    }

/*
 * Titled horizontal row of catalog items; draws nothing when the list is empty.
 */
@Composable
private fun RecentHomeRow(
    title: String,
    items: List<CatalogItemEntity>,
    requesters: List<FocusRequester>,
    listState: LazyListState,
    focusUp: FocusRequester,
    focusDown: FocusRequester,
    covers: Map<String, String>,
    cardWidth: Dp,
    rowHeight: Dp,
    modifier: Modifier,
    onDpadUp: () -> Boolean,
    onDpadDown: () -> Boolean,
    onClick: (CatalogItemEntity) -> Unit
) {
    // An empty row draws nothing, so it takes no space and records no bounds. The spacer placed
    // before it in HomeScreenContent is still drawn.
    if (items.isEmpty()) return
    // The fixed rowHeight gives every row the same size. The caller's modifier comes last, so
    // sectionBounds measures the padded, sized column.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = hd(22f)).height(rowHeight).then(modifier), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        UltraText(title, fontSize = hi(18), maxLines = 1)
        Spacer(modifier = Modifier.height(hd(6f)))
        LazyRow(state = listState, contentPadding = PaddingValues(vertical = hd(4f)), horizontalArrangement = Arrangement.spacedBy(hd(12f))) {
            // recentHomeRowContent emits the cards into this LazyRow's scope.
            recentHomeRowContent(items, covers, cardWidth, requesters, focusUp, focusDown, onDpadUp, onDpadDown, onClick, this)
        }
    }
}

private fun recentHomeRowContent(
    items: List<CatalogItemEntity>,
    covers: Map<String, String>,
    cardWidth: Dp,
    requesters: List<FocusRequester>,
    focusUp: FocusRequester,
    focusDown: FocusRequester,
    onDpadUp: () -> Boolean,
    onDpadDown: () -> Boolean,
    onClick: (CatalogItemEntity) -> Unit,
    lazyListScope: LazyListScope
) {
    // Each item is keyed by its key, so Compose keeps item state with the same entry when the list
    // reorders. The index is passed on so each item can pick its requester from the list.
    lazyListScope.itemsIndexed(items, key = { _, item -> item.key }) { index, _ ->
        recentHomeRowItems(index, items, covers, cardWidth, requesters, focusUp, focusDown, onDpadUp, onDpadDown, onClick)
    }
}

// Draws the hero banner with its artwork, gradient, catalog-type pill, action buttons and position indicators.
@Composable
private fun HeroShowcase(
    hero: Banner?,
    index: Int,
    count: Int,
    onPlay: () -> Unit,
    onMoreInfo: () -> Unit,
    playRequester: FocusRequester,
    infoRequester: FocusRequester,
    topNavRequester: FocusRequester? = null,
    focusDownRequester: FocusRequester? = null,
    focusRightRequester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit,
    onDpadDown: () -> Boolean,
    modifier: Modifier = Modifier
) {
    // hasFocus stays true while either hero button is focused, so moving between Play and Info
    // keeps the hero reported as focused.
    Box(
        modifier = modifier
            .onFocusChanged { onFocusChanged(it.hasFocus) }
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        key(Unit) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The background art is drawn only when rememberPortalAssetModel returns a model.
                val imageModel = rememberPortalAssetModel(hero?.imageUrl ?: "")
                if (imageModel != null) {
                    AsyncImage(
                        model = imageModel,
                        contentDescription = hero?.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                // Three evenly spaced stops keep the top half clear and darken the bottom half,
                // where the buttons sit.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color.Transparent,
                                    Color(0xDD000000)
                                )
                            )
                        )
                )

                // When a logo model exists, the logo sits left of centre above the buttons, fitted
                // into a 180 by 120 box.
                val logoModel = rememberPortalAssetModel(hero?.logoUrl ?: "")
                if (logoModel != null) {
                    AsyncImage(
                        model = logoModel,
                        contentDescription = hero?.title,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = hd(32f), bottom = hd(20f))
                            .width(hd(180f))
                            .height(hd(120f)),
                        contentScale = ContentScale.Fit
                    )
                }

                // The pill appears only when bannerCatalogType yields movie or series; series is
                // labelled SÉRIE and movie FILME.
                hero?.let(::bannerCatalogType)?.takeIf { it == "movie" || it == "series" }?.let { type ->
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = hd(22f), top = hd(12f)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        PillLabel(
                            text = if (type == "series") "SÉRIE" else "FILME",
                            background = Color(0xCCAA0924)
                        )
                    }
                }

                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = hd(22f), bottom = hd(14f)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // Play button: left is blocked with FocusRequester.Cancel, right goes to
                        // Info, up goes to the top navigation, and down uses focusDownRequester
                        // and onDpadDown.
                        ActionButton("Assistir agora", true, onPlay, playRequester, FocusRequester.Cancel, infoRequester, topNavRequester, focusDownRequester, onDpadDown, Modifier.width(hd(138f)))
                        Spacer(modifier = Modifier.width(hd(8f)))
                        // Info button: left returns to Play and right goes to focusRightRequester.
                        ActionButton("Mais informações", false, onMoreInfo, infoRequester, playRequester, focusRightRequester, topNavRequester, focusDownRequester, onDpadDown, Modifier.width(hd(148f)))
                    }
                }

                // Dots appear only with two or more banners, and at most eight are drawn. The
                // current dot is wider and red, so 3 banners at index 1 show narrow, wide, narrow.
                if (count > 1) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = hd(20f), bottom = hd(16f)),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        repeat(count.coerceAtMost(8)) { dotIndex ->
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = hd(3f))
                                    .width(if (dotIndex == index) hd(22f) else hd(9f))
                                    .height(hd(5f))
                                    .clip(RoundedCornerShape(hd(999f)))
                                    .background(if (dotIndex == index) UltraColors.Red else Color(0x88FFFFFF))
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun heroShowcaseFocusListener(
    onFocusChanged: (Boolean) -> Unit,
): (FocusState) -> Unit = { state -> onFocusChanged(state.hasFocus) }

/**
 * A 16:9 card for one catalog item. Every focus neighbour and D-pad handler is optional and is
 * passed to TvFocusableBox unchanged.
 */
@Composable
internal fun HomeFeaturedPosterCard(
    item: CatalogItemEntity,
    cardWidth: Dp,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    onClick: () -> Unit,
) {
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier
            .width(cardWidth)
            .aspectRatio(16f / 9f),
        focusedScale = 1.03f,
        cornerRadius = hd(5f),
        focusedBorderColor = Color.White,
        borderColor = Color(0x552A2A32),
        containerColor = Color.Transparent,
        focusRequester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
    ) { focused ->
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF111923))) {
            // The backdrop is preferred; a blank backdrop falls back to the poster for every image
            // layer below.
            val modelSource = rememberPortalAssetModel(item.backdrop.ifBlank { item.poster })
            // Without a backdrop the poster is shown blurred and dimmed behind itself
            if (item.backdrop.isBlank()) {
                AsyncImage(
                    model = modelSource,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(hd(18f)),
                    contentScale = ContentScale.Crop,
                )
                Box(modifier = Modifier.fillMaxSize().background(Color(0x88000000)))
            }
            // Platform cards and poster fallbacks use Fit, so the whole image stays visible; real
            // backdrops are cropped to fill the 16:9 box.
            AsyncImage(
                model = modelSource,
                contentDescription = item.title,
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x33111923)),
                contentScale = if (item.type == "platform" || item.backdrop.isBlank()) {
                    ContentScale.Fit
                } else {
                    ContentScale.Crop
                },
            )
            // Without a backdrop, the title is printed in up to two lines over a gradient that
            // darkens toward the bottom.
            if (item.backdrop.isBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(Color.Transparent, Color(0xDD080B12)),
                            ),
                        ),
                )
                UltraText(
                    text = item.title,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(hd(9f)),
                    fontSize = hi(12),
                    bold = true,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Draws one continue card. A clipped art area of cardHeight holds the poster, the resume frame, a
 * shade and the progress bar. Below it come the title and, for episodes, the season and episode
 * numbers.
 */
@Composable
private fun ContinueWatchingCardContent(
    entity: WatchProgressEntity,
    focused: Boolean,
    progressFraction: Float,
    repository: CatalogRepository,
    assetKey: String,
    cardHeight: Dp,
    cropToFill: Boolean
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight)
                .clip(RoundedCornerShape(hd(5f))),
            contentAlignment = Alignment.TopStart
        ) {
            val context = LocalContext.current
            // Both counters reset when the entry or its update time changes, so a new entry gets a
            // fresh set of load attempts.
            var retryTick by remember(entity.contentKey, entity.updatedAt) { mutableIntStateOf(0) }
            var resumeRenderTick by remember(entity.contentKey, entity.updatedAt) { mutableIntStateOf(0) }
            // A failed frame load sets retryTick. After 120 ms, resumeRenderTick advances, which
            // builds a new model and, through key(), a new image. Trace: an error at render 0 sets
            // retry 1 and then render 1; another error sets retry 2 and render 2; a third sets
            // retry 3, and the frame layer is dropped because retryTick exceeds 2, leaving only
            // the poster.
            LaunchedEffect(retryTick) {
                if (retryTick <= 0) return@LaunchedEffect
                kotlinx.coroutines.delay(120L)
                resumeRenderTick += 1
            }
            // Asks the repository for a frame model for this entry and render attempt; a null
            // result means no frame layer is drawn.
            val resumeFrameModel = remember(entity.contentKey, entity.updatedAt, resumeRenderTick) {
                repository.resumeFrameModel(context, entity, resumeRenderTick)
            }
            val posterModel = rememberPortalAssetModel(assetKey)

            // When not cropping, a blurred and dimmed copy of the poster fills the box behind the
            // fitted poster.
            if (!cropToFill) {
                AsyncImage(
                    model = posterModel,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(hd(18f)),
                    contentScale = ContentScale.Crop
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x88000000))
                )
            }

            AsyncImage(
                model = posterModel,
                contentDescription = entity.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = if (cropToFill) ContentScale.Crop else ContentScale.Fit
            )

            // The frame layer sits above the poster, so the poster shows until the frame image
            // loads.
            if (resumeFrameModel != null && retryTick <= 2) {
                // Recreate the resume frame image whenever a new frame variant is requested
                key(resumeRenderTick) {
                    AsyncImage(
                        model = resumeFrameModel,
                        contentDescription = "Retomar ${entity.title}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        onError = { retryTick = resumeRenderTick + 1 }
                    )
                }
            }
            // The shade darkens toward the bottom of the art, where the progress bar sits.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color(0x12000000),
                                Color(0x55000000)
                            )
                        )
                    )
            )

            // The bar shows only for a positive fraction. The inner fill takes that fraction of
            // the track width, so 0.25 fills a quarter.
            if (progressFraction > 0f) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = hd(9f), vertical = hd(9f))
                        .fillMaxWidth()
                        .height(hd(7f))
                        .clip(RoundedCornerShape(hd(999f)))
                        .background(Color(0xD91A1D24)),
                    contentAlignment = Alignment.TopStart
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progressFraction)
                            .fillMaxHeight()
                            .background(UltraColors.Red)
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(hd(3f)))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(hd(29f))
                .padding(horizontal = hd(6f)),
            contentAlignment = Alignment.TopStart
        ) {
            // The series title is preferred over the entry title. A focused card scrolls the text
            // on one line after a 1-second delay; an unfocused card wraps it to two lines.
            UltraText(
                entity.seriesTitle.ifBlank { entity.title },
                modifier = if (focused) {
                    Modifier
                        .fillMaxWidth()
                        .basicMarquee(
                            iterations = Int.MAX_VALUE,
                            initialDelayMillis = 1000,
                            velocity = hd(22f)
                        )
                } else {
                    Modifier.fillMaxWidth()
                },
                fontSize = hi(11),
                bold = true,
                maxLines = if (focused) 1 else 2
            )
        }
        // Episodes add a season and episode line, so season 2 episode 5 reads T2 · E5.
        if (entity.contentType == "episode") {
            UltraText(
                "T${entity.seasonNumber} · E${entity.episodeNumber}",
                modifier = Modifier.padding(horizontal = hd(6f)),
                fontSize = hi(9),
                color = Color(0xDDFFFFFF),
                maxLines = 1
            )
        }
    }
}

// Home scale helpers under the names the banner widgets use.
@Composable
private fun scaledDp(value: Float): Dp = hd(value)

@Composable
private fun scaledPx(value: Int): Int = hi(value)

private fun setRetryCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun retryCount(state: MutableIntState): Int = state.intValue
private fun retryCountValue(state: MutableIntState) = state.intValue

// On an image load error, stores the current count plus one in the retry state.
internal fun onRetryImageError(current: MutableIntState, retries: MutableIntState, error: AsyncImagePainter.State.Error) {
    setRetryCount(retries, retryCountValue(current) + 1)
}

/**
 * A small rounded label with bold, scaled text on the given colour.
 */
@Composable
private fun PillLabel(text: String, background: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(scaledDp(3f)))
            .background(background)
            .padding(horizontal = scaledDp(12f), vertical = scaledDp(6f)),
        contentAlignment = Alignment.TopStart,
    ) {
        UltraText(text, fontSize = scaledPx(12), bold = true)
    }
}

/**
 * A fixed-height hero button. The primary button uses UltraColors.red, the other its own fill;
 * both turn white when focused. Focus neighbours pass straight to TvFocusableBox.
 */
@Composable
private fun ActionButton(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadDown: (() -> Boolean)? = null,
    modifier: Modifier = Modifier,
) {
    val shape = scaledDp(5f)
    TvFocusableBox(
        onClick = onClick,
        modifier = modifier.height(scaledDp(34f)),
        focusedScale = 1.02f,
        cornerRadius = shape,
        focusedContainerColor = Color.White,
        containerColor = if (primary) UltraColors.red else Color(0xB1142230),
        focusedBorderColor = if (primary) Color.Transparent else Color(0x36FFFFFF),
        focusRequester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadDown = onDpadDown,
    ) { focused ->
        actionButtonContent(text, focused)
    }
}

@Composable
private fun BoxScope.actionButtonContent(text: String, focused: Boolean) {
    // Text turns black on focus so it stays readable on the white focused fill. The Mais
    // informações label uses size 11 instead of 12.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        UltraText(
            text,
            fontSize = scaledPx(if (text == "Mais informações") 11 else 12),
            color = if (focused) Color.Black else Color.White,
            bold = true,
            maxLines = 1,
        )
    }
}

// Placeholder shown on the home screen when there is no continue-watching content.
@Composable
private fun EmptyContinueRow(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(hd(18f)))
            .background(Color(0x580A121D))
            .border(hd(1f), Color(0x24FFFFFF), RoundedCornerShape(hd(18f))),
        contentAlignment = Alignment.CenterStart,
    ) {
        UltraText(
            text = "Os filmes e episódios que você pausar aparecerão aqui.",
            modifier = Modifier.padding(horizontal = hd(16f)),
            fontSize = hi(13),
            color = UltraColors.muted,
        )
    }
}

// Text shown in place of an empty side section.
@Composable
private fun EmptySideSection(text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        UltraText(text, fontSize = hi(12), color = UltraColors.muted, maxLines = 3)
    }
}

/** Catalog entries for the featured items the portal configured; items missing locally are left out. */
private suspend fun resolveHomeFeatured(items: List<HomeFeaturedItem>, type: String, catalog: CatalogRepository): List<CatalogItemEntity> =
    items.mapNotNull { featured ->
        catalog.findById(type, featured.contentId)?.let { found -> found.copy(backdrop = featured.backdrop.ifBlank { found.backdrop }) }
    }

// Lays out the home sections in a scrolling column: 0 hero, 1 continue watching, 2 featured,
// 3 recent movies, 4 platforms. Up and down move between sections through navigateRow.
@Composable
private fun HomeScreenContent(
    pageViewportHeight: MutableIntState,
    pageScroll: ScrollState,
    currentBanner: Banner?,
    banners: List<Banner>,
    lastFocusedRowKey: MutableState<String?>,
    onPlayBanner: (Banner) -> Unit,
    onOpenBannerInfo: (Banner) -> Unit,
    onOpenMovies: () -> Unit,
    heroPlayFocus: FocusRequester,
    heroInfoFocus: FocusRequester,
    topNavRequester: FocusRequester?,
    visibleContinueWatching: List<WatchProgressEntity>,
    firstFeaturedRequester: FocusRequester?,
    rowScrollQueue: DpadFocusQueue,
    visibleSections: List<Int>,
    continueKeys: List<String>,
    focusedContinueKey: MutableState<String?>,
    continueListState: LazyListState,
    continueRequesters: Map<String, FocusRequester>,
    featuredListState: LazyListState,
    movieListState: LazyListState,
    recentMovieRequesters: List<FocusRequester>,
    platformListState: LazyListState,
    platformRequesters: List<FocusRequester>,
    visibleRecentMovies: List<CatalogItemEntity>,
    platformCards: List<CatalogItemEntity>,
    platformFocus: FocusRequester,
    featuredBackdrops: Map<String, String>,
    onOpenCatalogItem: (CatalogItemEntity) -> Unit,
    movieFocus: FocusRequester,
    onOpenSeriesCategory: (String) -> Unit,
    heroIndex: MutableIntState,
    heroFocused: MutableState<Boolean>,
    rowBounds: SnapshotStateMap<Int, Pair<Int, Int>>,
    continuePosters: State<Map<String, String>>,
    catalog: CatalogRepository,
    onResume: (WatchProgressEntity) -> Unit,
    featuredItems: List<CatalogItemEntity>,
    homeFeatured: HomeFeatured,
    featuredRequesters: List<FocusRequester>,
) {
    // Rows use this as a focus link. With no featured items, FocusRequester.Default stands in.
    val firstFeatured = firstFeaturedRequester ?: FocusRequester.Default
    // Bundles all navigation state, so a section only passes its number and a direction: +1 for
    // down, -1 for up. For example, move(3, -1) is up from recent movies.
    val move: (Int, Int) -> Boolean = { row, direction ->
        navigateRow(
            rowScrollQueue, visibleSections, heroPlayFocus, continueKeys, continueListState, continueRequesters,
            featuredListState, firstFeatured, movieListState, recentMovieRequesters, platformListState,
            platformRequesters, rowBounds, pageScroll, pageViewportHeight, focusedContinueKey, row, direction,
        )
    }
    // Every row shares one card width and one row height, both scaled.
    val cardWidth = hd(250f)
    val rowHeight = hd(190f)
    // onSizeChanged comes before verticalScroll, so it reports the viewport size rather than the
    // full content height. The value is kept at 1 or more.
    Column(
        Modifier
            .fillMaxSize()
            .onSizeChanged { pageViewportHeight.intValue = it.height.coerceAtLeast(1) }
            .verticalScroll(pageScroll),
    ) {
        // Each hero button records its name before acting, so a later restore signal can focus it
        // again. With no banner, both buttons open movies.
        HeroShowcase(
            currentBanner,
            heroIndex.intValue,
            banners.size,
            onPlay = {
                lastFocusedRowKey.value = "hero:play"
                currentBanner?.let(onPlayBanner) ?: onOpenMovies()
            },
            onMoreInfo = {
                lastFocusedRowKey.value = "hero:info"
                currentBanner?.let(onOpenBannerInfo) ?: onOpenMovies()
            },
            playRequester = heroPlayFocus,
            infoRequester = heroInfoFocus,
            topNavRequester = topNavRequester,
            onFocusChanged = { heroFocused.value = it },
            onDpadDown = { move(0, 1) },
            modifier = Modifier.fillMaxWidth().height(hd(300f)).then(sectionBounds(rowBounds, 0)),
        )
        Spacer(Modifier.height(hd(14f)))
        // The continue section is always drawn, with a placeholder when empty, but it is a
        // navigation stop only when it has entries.
        Column(Modifier.fillMaxWidth().padding(horizontal = hd(22f)).height(rowHeight).then(sectionBounds(rowBounds, 1))) {
            UltraText("Continuar assistindo", fontSize = hi(18), bold = true)
            Spacer(Modifier.height(hd(6f)))
            if (visibleContinueWatching.isEmpty()) {
                EmptyContinueRow(Modifier.fillMaxWidth().weight(1f))
            } else {
                LazyRow(state = continueListState, horizontalArrangement = Arrangement.spacedBy(hd(12f)), contentPadding = PaddingValues(vertical = hd(4f))) {
                    // Progress is position divided by duration, clamped to 0..1, and 0 when the
                    // duration is 0 or less. For example, 30 of 120 minutes gives 0.25.
                    itemsIndexed(visibleContinueWatching, key = { _, row -> row.contentKey }) { _, row ->
                        val progress = if (row.durationMs > 0L) (row.positionMs.toFloat() / row.durationMs).coerceIn(0f, 1f) else 0f
                        // The card art comes from the looked-up poster map and falls back to the
                        // entry's own poster when the entry is missing or blank. It is drawn 130
                        // tall (scaled) and cropped to fill.
                        TvFocusableBox(
                            onClick = resumeContinueRow(row, onResume, lastFocusedRowKey),
                            modifier = Modifier.width(cardWidth).fillMaxHeight(),
                            focusedScale = 1.03f,
                            cornerRadius = hd(5f),
                            focusedBorderColor = Color.White,
                            containerColor = Color.Transparent,
                            focusRequester = continueRequesters[row.contentKey],
                            onFocused = focusContinueRow(row, focusedContinueKey),
                            onDpadUp = navigateRowOneLeft(rowScrollQueue, visibleSections, heroPlayFocus, continueKeys, continueListState, continueRequesters, featuredListState, firstFeatured, movieListState, recentMovieRequesters, platformListState, platformRequesters, rowBounds, pageScroll, pageViewportHeight, focusedContinueKey),
                            onDpadDown = navigateRowOneRight(rowScrollQueue, visibleSections, heroPlayFocus, continueKeys, continueListState, continueRequesters, featuredListState, firstFeatured, movieListState, recentMovieRequesters, platformListState, platformRequesters, rowBounds, pageScroll, pageViewportHeight, focusedContinueKey),
                        ) { focused ->
                            ContinueWatchingCardContent(
                                row, focused, progress, catalog,
                                continuePosters.value[row.contentKey].orEmpty().ifBlank { row.poster },
                                hd(130f), true,
                            )
                        }
                    }
                }
            }
        }
        // The featured section is drawn only when it has items, matching its entry in
        // visibleSections.
        if (featuredItems.isNotEmpty()) {
            Spacer(Modifier.height(hd(14f)))
            Column(Modifier.fillMaxWidth().padding(horizontal = hd(22f)).height(rowHeight).then(sectionBounds(rowBounds, 2))) {
                UltraText("Em destaque", fontSize = hi(18), bold = true)
                Spacer(Modifier.height(hd(6f)))
                LazyRow(state = featuredListState, horizontalArrangement = Arrangement.spacedBy(hd(12f)), contentPadding = PaddingValues(vertical = hd(4f))) {
                    // Each card takes its backdrop from featuredBackdrops, falling back to its
                    // own, and picks its requester by index; a missing index gives null.
                    itemsIndexed(featuredItems, key = { _, item -> item.key }) { index, item ->
                        HomeFeaturedPosterCard(
                            item = item.copy(backdrop = featuredBackdrops[item.key].orEmpty().ifBlank { item.backdrop }),
                            cardWidth = cardWidth,
                            requester = featuredRequesters.getOrNull(index),
                            onDpadUp = navigateRowTwoLeft(rowScrollQueue, visibleSections, heroPlayFocus, continueKeys, continueListState, continueRequesters, featuredListState, firstFeatured, movieListState, recentMovieRequesters, platformListState, platformRequesters, rowBounds, pageScroll, pageViewportHeight, focusedContinueKey),
                            onDpadDown = navigateRowTwoRight(rowScrollQueue, visibleSections, heroPlayFocus, continueKeys, continueListState, continueRequesters, featuredListState, firstFeatured, movieListState, recentMovieRequesters, platformListState, platformRequesters, rowBounds, pageScroll, pageViewportHeight, focusedContinueKey),
                            onClick = openCatalogItem(item, onOpenCatalogItem, lastFocusedRowKey),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(hd(14f)))
        // Recent movies: up links to the first featured card and down to the first platform card,
        // and the D-pad handlers step to sections above and below. A click records recent:movie:
        // plus the item key for restore.
        RecentHomeRow(
            "Filmes recentes", visibleRecentMovies, recentMovieRequesters, movieListState, firstFeatured, platformFocus,
            emptyMap(), cardWidth, rowHeight, sectionBounds(rowBounds, 3), { move(3, -1) }, { move(3, 1) },
        ) { item ->
            lastFocusedRowKey.value = "recent:movie:${item.key}"
            onOpenCatalogItem(item)
        }
        Spacer(Modifier.height(hd(14f)))
        // Platforms are the last section, so down is blocked with FocusRequester.Cancel and up
        // links to the first movie card. A click records recent:series: plus the key and opens the
        // card's category as a series category.
        RecentHomeRow(
            "Plataformas", platformCards, platformRequesters, platformListState, movieFocus, FocusRequester.Cancel,
            emptyMap(), cardWidth, rowHeight, sectionBounds(rowBounds, 4), { move(4, -1) }, { move(4, 1) },
        ) { item ->
            lastFocusedRowKey.value = "recent:series:${item.key}"
            onOpenSeriesCategory(item.categoryId)
        }
        Spacer(Modifier.height(hd(16f)))
    }
}
