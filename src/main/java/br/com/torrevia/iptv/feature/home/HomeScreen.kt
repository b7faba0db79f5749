package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppAppearance
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.HomeFeatured
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.ScreenBackground
import kotlinx.coroutines.delay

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
    val recentMovies by catalog.recent("movie", 60).collectAsState(initial = emptyList())
    val continueWatching by catalog.continueWatching(30).collectAsState(initial = emptyList())
    val movieCategories by catalog.categories("movie").collectAsState(initial = emptyList())
    val seriesCategories by catalog.categories("series").collectAsState(initial = emptyList())
    // A HashSet keeps the per-item category check constant-time.
    val hiddenAdultCategoryIds = remember(movieCategories, seriesCategories) {
        (movieCategories + seriesCategories).filter { AdultContentPolicy.isAdult(it) }.mapTo(HashSet()) { it.id }
    }
    val visibleContinueWatching = remember(continueWatching, hiddenAdultCategoryIds) {
        // Filtering comes before take(20), so up to 20 visible items remain out of the 30 loaded.
        continueWatching
            .filterNot { hiddenAdultCategoryIds.contains(it.categoryId) || AdultContentPolicy.isAdultText(it.title) }
            .take(20)
    }
    // Keyed by the joined content keys, so posters are reloaded only when the set or order of
    // items changes, not on every progress update.
    val continuePostersKey = remember(visibleContinueWatching) {
        visibleContinueWatching.joinToString("|") { it.contentKey }
    }
    val continuePosters = produceState(
        initialValue = emptyMap<String, String>(),
        key1 = continuePostersKey
    ) {
        // If the lookup throws, each entry falls back to its own poster. A duplicate contentKey
        // keeps the last entry's poster.
        value = runCatching { catalog.progressDisplayPosters(visibleContinueWatching) }
            .getOrElse { visibleContinueWatching.associate { it.contentKey to it.poster } }
    }
    val visibleRecentMovies = remember(recentMovies, hiddenAdultCategoryIds) {
        recentMovies
            .filterNot { hiddenAdultCategoryIds.contains(it.categoryId) || AdultContentPolicy.isAdultText(it.title) }
            .take(20)
    }
    val platformCards = remember(homeFeatured.platforms, seriesCategories) {
        HomePlatformPolicy.cards(homeFeatured.platforms, seriesCategories)
    }

    val movieFocus = remember { FocusRequester() }
    val platformFocus = remember { FocusRequester() }
    val recentMovieKeys = visibleRecentMovies.map { it.key }
    val platformKeys = platformCards.map { it.key }
    val recentMovieRequesters = remember(recentMovieKeys) {
        // The first card reuses movieFocus, so other sections can focus the row's start through
        // one stable requester.
        recentMovieKeys.mapIndexed { index, _ -> if (index == 0) movieFocus else FocusRequester() }
    }
    val platformRequesters = remember(platformKeys) {
        platformKeys.mapIndexed { index, _ -> if (index == 0) platformFocus else FocusRequester() }
    }
    val movieListState = rememberLazyListState()
    val platformListState = rememberLazyListState()
    val heroFocused = remember { mutableStateOf(false) }
    val lastFocusedRowKey = rememberSaveable { mutableStateOf<String?>(null) }
    val lastHandledRestoreToken = rememberSaveable { mutableIntStateOf(0) }
    val heroIndex = remember { mutableIntStateOf(0) }
    val bannersKey = remember(banners) { banners.joinToString("|") { it.title } }
    val fallbackHeroPlayFocus = remember { FocusRequester() }
    // A caller-supplied requester lets outside navigation land on the hero's play button.
    val heroPlayFocus = contentEntryRequester ?: fallbackHeroPlayFocus
    val heroInfoFocus = remember { FocusRequester() }
    val continueKeys = remember(visibleContinueWatching) { visibleContinueWatching.map { it.contentKey } }
    // Keyed by content key. Duplicate keys collapse into a single shared requester.
    val continueRequesters = remember(continueKeys) { continueKeys.associateWith { FocusRequester() } }
    val continueListState = rememberLazyListState()
    // Restarts at the first key whenever the list changes. It is null when the row is empty.
    val focusedContinueKey = remember(continueKeys) { mutableStateOf(continueKeys.firstOrNull()) }
    val featuredMovieFocus = remember { FocusRequester() }
    val featuredSeriesFocus = remember { FocusRequester() }

    // Resets to the first banner when the titles change. Until then, the old index can exceed the
    // new list and getOrNull below yields null.
    LaunchedEffect(bannersKey) {
        heroIndex.intValue = 0
    }
    // Restarts whenever hero focus changes, so rotation pauses while the hero is focused and
    // resumes with a full 14 s wait. With 3 banners, index 2 wraps to (2 + 1) % 3 = 0.
    LaunchedEffect(bannersKey, heroFocused.value) {
        if (heroFocused.value) return@LaunchedEffect
        while (banners.size > 1) {
            delay(14_000L)
            heroIndex.intValue = (heroIndex.intValue + 1) % banners.size
        }
    }
    val currentBanner = banners.getOrNull(heroIndex.intValue)

    // The id:title string gives a stable key, so the resolve below reruns only when the configured
    // entries change.
    val featuredMoviesKey = remember(homeFeatured.movies) {
        homeFeatured.movies.joinToString("|") { "${it.id}:${it.title}" }
    }
    val featuredMovies by produceState(emptyList<CatalogItemEntity>(), featuredMoviesKey) {
        value = resolveHomeFeatured(homeFeatured.movies, "movie", catalog)
    }
    val featuredSeriesKey = remember(homeFeatured.series) {
        homeFeatured.series.joinToString("|") { "${it.id}:${it.title}" }
    }
    val featuredSeries by produceState(emptyList<CatalogItemEntity>(), featuredSeriesKey) {
        value = resolveHomeFeatured(homeFeatured.series, "series", catalog)
    }
    val featuredMovieKeys = remember(featuredMovies) { featuredMovies.map { it.key } }
    val featuredSeriesKeys = remember(featuredSeries) { featuredSeries.map { it.key } }
    val featuredMovieRequesters = remember(featuredMovieKeys) {
        List(featuredMovieKeys.size) { if (it == 0) featuredMovieFocus else FocusRequester() }
    }
    val featuredSeriesRequesters = remember(featuredSeriesKeys) {
        List(featuredSeriesKeys.size) { if (it == 0) featuredSeriesFocus else FocusRequester() }
    }
    val featuredListState = rememberLazyListState()
    val featuredItems = featuredMovies + featuredSeries
    val featuredRequesters = featuredMovieRequesters.take(featuredMovies.size) +
        featuredSeriesRequesters.take(featuredSeries.size)
    val firstFeaturedRequester = featuredRequesters.firstOrNull()
    val featuredBackdrops = remember(featuredItems) { featuredItems.associate { it.key to it.backdrop } }

    val pageScroll = rememberScrollState()
    val homeScope = rememberCoroutineScope()
    val rowScrollQueue = remember(homeScope) { DpadFocusQueue(homeScope) }
    val rowBounds = remember { mutableStateMapOf<Int, Pair<Int, Int>>() }
    val pageViewportHeight = remember { mutableIntStateOf(1) }

    // Sections that currently have content: 0 hero, 1 continue, 2 featured, 3 movies, 4 platforms.
    val visibleSections = buildList {
        // The hero section is always listed, even with no banners.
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
        // Acts only on a restore signal newer than the last one handled. The token is saveable, so
        // a recreated screen does not replay an old restore.
        if (restoreFocusSignal <= lastHandledRestoreToken.intValue) return@LaunchedEffect
        val key = lastFocusedRowKey.value ?: return@LaunchedEffect
        val continueIndex = continueKeys.indexOf(key)
        if (continueIndex >= 0) {
            revealSection(rowBounds, pageScroll, pageViewportHeight, 1)
            DpadNavigation.focusListItem(continueListState, continueIndex, continueRequesters[key])
        } else if (key.startsWith("recent:movie:")) {
            // Recent-movie keys are stored with the "recent:movie:" prefix, so it is stripped
            // before the lookup.
            val index = recentMovieKeys.indexOf(key.removePrefix("recent:movie:"))
            if (index >= 0) {
                revealSection(rowBounds, pageScroll, pageViewportHeight, 3)
                DpadNavigation.focusListItem(movieListState, index, recentMovieRequesters[index])
            }
        } else if (key.startsWith("recent:series:")) {
            // "recent:series:" keys belong to the platform row (section 4), not to a series row.
            val index = platformKeys.indexOf(key.removePrefix("recent:series:"))
            if (index >= 0) {
                revealSection(rowBounds, pageScroll, pageViewportHeight, 4)
                DpadNavigation.focusListItem(platformListState, index, platformRequesters[index])
            }
        } else {
            // Requesters are trimmed to each key list's size, so indexes stay aligned with
            // featuredKeys.
            val featuredKeys = featuredMovieKeys + featuredSeriesKeys
            val restoreRequesters = featuredMovieRequesters.take(featuredMovieKeys.size) +
                featuredSeriesRequesters.take(featuredSeriesKeys.size)
            val featuredIndex = featuredKeys.indexOf(key)
            if (featuredIndex >= 0) {
                revealSection(rowBounds, pageScroll, pageViewportHeight, 2)
                DpadNavigation.focusListItem(featuredListState, featuredIndex, restoreRequesters.getOrNull(featuredIndex))
            } else {
                val requester = when (key) {
                    "hero:play" -> heroPlayFocus
                    "hero:info" -> heroInfoFocus
                    else -> null
                } ?: return@LaunchedEffect
                revealSection(rowBounds, pageScroll, pageViewportHeight, 0)
                requester.requestFocus()
            }
        }
        // Reached after any branch above, including a "recent:" key whose item is gone, so that
        // signal counts as handled. An unknown key returns early instead, so the effect retries
        // when one of the key lists changes, such as when the featured items finish loading.
        lastHandledRestoreToken.intValue = restoreFocusSignal
    }

    ScreenBackground("", color = Color.Transparent) {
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
