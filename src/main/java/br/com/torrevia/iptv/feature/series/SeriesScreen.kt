/*
 * Shows a series catalog grid and, once a series is picked, a detail overlay with seasons and
 * episodes that can start playback. The open series, season and focused episode live in local
 * Compose state and are mirrored into ScreenStateStore under the route key, so coming back to the
 * screen restores them. One effect restores the selection from the store, and a second reloads
 * details, episodes, favorite flag and watch progress whenever the selected key changes. A grid
 * click opens the overlay; back or close hands focus back to the grid tile and clears the stored
 * selection.
 */
package br.com.torrevia.iptv.feature.series

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.CatalogGridScreen
import br.com.torrevia.iptv.ui.components.SeriesDetailOverlay
import br.com.torrevia.iptv.ui.components.TvFocusRegion

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The same screen can serve other routes. The route keys every ScreenStateStore entry,
 * categoryFilter and virtualItems go straight to the grid, and contentEntryRequester reaches the
 * grid only while no series is open.
 */
@Composable
fun SeriesScreen(
    catalog: CatalogRepository,
    screenState: ScreenStateStore,
    provisioning: IptvProvisioning,
    playerManagerProvider: () -> PlayerManager,
    adultAccessManager: AdultAccessManager,
    backgroundUrl: String,
    route: AppRoute = AppRoute.SERIES,
    gridTitle: String = "Séries",
    categoryFilter: (CategoryEntity) -> Boolean = { true },
    virtualItems: List<CatalogItemEntity>? = null,
    showCategoryPane: Boolean = true,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    onDetailVisibilityChanged: (Boolean) -> Unit = {},
    onDetailClosed: () -> Unit = {},
    onOpenPlayer: () -> Unit
) {
    var selected by remember { mutableStateOf<CatalogItemEntity?>(null) }
    var episodes by remember { mutableStateOf<List<SeriesEpisodeEntity>>(emptyList()) }
    var details by remember { mutableStateOf<MovieDetails?>(null) }
    var season by remember { mutableIntStateOf(1) }
    // The MutableState object is kept, not only delegated, so toggleFavorite can be given the
    // state itself and flip it from a coroutine.
    val favoriteState = remember { mutableStateOf(false) }
    var favorite by favoriteState
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Stays null after a grid click and is set to the series key on close, so the grid puts focus
    // back on the tile that was opened.
    var gridSelectedKey by remember { mutableStateOf<String?>(null) }
    // Keyed by episode key; it is cleared at the start of each load and refilled once episodes
    // arrive.
    val progress = remember { mutableStateMapOf<String, WatchProgressEntity>() }
    val scope = rememberCoroutineScope()
    // Used only to turn the series categoryId into a name for the adult policy and favorites.
    // Until the flow emits, lookups give an empty name.
    val categories by catalog.categories("series").collectAsState(initial = emptyList())

    // Runs on every change of the selected key, so the host hears true when the overlay opens and
    // false after it closes.
    LaunchedEffect(selected?.key) {
        onDetailVisibilityChanged(selected != null)
    }

    // Restores from the store in a fixed order: the cached item first, then a lookup by stored
    // key, then the id after a "series:" prefix. For example, "series:123" searches id "123". A
    // key without that prefix gives "" and so no lookup.
    LaunchedEffect(Unit) {
        if (selected != null) return@LaunchedEffect
        val cachedSeries = screenState.selectedCatalogItem[route]
        val cachedSeriesKey = screenState.selectedItem[route]
        if (cachedSeries != null) {
            selected = cachedSeries
            return@LaunchedEffect
        }
        if (cachedSeriesKey.isNullOrBlank()) {
            selected = null
            return@LaunchedEffect
        }
        selected = catalog.findByKey(cachedSeriesKey)
            ?: cachedSeriesKey.substringAfter("series:", "").takeIf { it.isNotBlank() }?.let { catalog.findById("series", it) }
    }
    // Keyed on the series key, so it runs again only when a different series, or none, is
    // selected. Reopening the series recorded in detailItemKey keeps the stored season and episode
    // index. Any other series clears them.
    LaunchedEffect(selected?.key) {
        val series = selected ?: return@LaunchedEffect
        val sameSeries = screenState.detailItemKey[route] == series.key
        if (!sameSeries) {
            screenState.detailItemKey[route] = series.key
            screenState.selectedSeason.remove(route)
            screenState.selectedEpisodeIndex.remove(route)
        }
        loading = true
        error = ""
        progress.clear()
        details = null
        // The result is a triple of details, a Result holding the episode list, and the favorite
        // flag. A failed episode load sets the error text but still continues with an empty list.
        val loaded = coroutineScope { loadSeriesData(catalog, provisioning, series) }
        details = loaded.first
        favorite = loaded.third
        loaded.second.exceptionOrNull()?.let {
            error = it.message ?: "Não foi possível carregar os episódios."
        }
        val loadedEpisodes = loaded.second.getOrDefault(emptyList())
        episodes = loadedEpisodes
        val availableSeasons = loadedEpisodes.map { it.seasonNumber }.distinct()
        // Keep the stored season only if it still exists, otherwise fall back to the lowest season
        val restoredSeason = screenState.selectedSeason[route]?.takeIf { it in availableSeasons }
            ?: loadedEpisodes.minOfOrNull { it.seasonNumber } ?: 1
        // For example, a stored season 3 with episodes only in seasons 2 and 4 becomes season 2.
        // No episodes at all gives season 1. The chosen value is then written back to the store.
        season = restoredSeason
        screenState.selectedSeason[route] = season
        // Progress is fetched for every loaded episode, and loading turns false only after it
        // arrives.
        progress.putAll(catalog.progress(loadedEpisodes.map { it.key }))
        loading = false
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The grid region is disabled while the overlay is shown, so the grid cannot take focus
        // from the detail view.
        TvFocusRegion(enabled = selected == null) {
            CatalogGridScreen(
            type = "series",
            backgroundUrl = backgroundUrl,
            route = route,
            catalog = catalog,
            screenState = screenState,
            adultAccessManager = adultAccessManager,
            title = gridTitle,
            restoreFocusKey = gridSelectedKey,
            topNavRequester = topNavRequester,
            contentEntryRequester = contentEntryRequester.takeIf { selected == null },
            categoryFilter = categoryFilter,
            virtualItems = virtualItems,
            showCategoryPane = showCategoryPane,
            onItemClick = { item ->
                gridSelectedKey = null
                screenState.selectedCategory[route] = item.categoryId
                screenState.focusedCategory[route] = item.categoryId
                screenState.selectedCatalogItem[route] = item
                screenState.focusedItem[route] = item.key
                selected = item
            }
            )
        }
        // The overlay is drawn in the same Box on top of the grid and exists only while a series
        // is selected.
        selected?.let { item ->
            fun closeSeriesDetail() {
                // Clears selectedItem, selectedCatalogItem and the episode index so the restore
                // effect will not reopen this series. detailItemKey and the season are kept, so
                // reopening the same series returns to that season.
                gridSelectedKey = item.key
                screenState.selectedCategory[route] = item.categoryId
                screenState.focusedCategory[route] = item.categoryId
                screenState.focusedItem[route] = item.key
                screenState.selectedItem.remove(route)
                screenState.selectedCatalogItem.remove(route)
                screenState.selectedEpisodeIndex.remove(route)
                selected = null
                onDetailClosed()
            }

            // Registered only while the overlay is composed, so back closes the detail view
            // instead of leaving the screen.
            BackHandler(onBack = ::closeSeriesDetail)

            // restoreEpisodeFocus is true only once an index is stored for the route, which
            // happens after an episode gets focus or the season changes. The index onEpisode
            // stores counts within the episode's own season. For example, picking E3 of a season
            // listed as E1, E2, E3 stores 2, and nothing is stored if the episode is not found.
            SeriesDetailOverlay(
                series = item,
                details = details,
                episodes = episodes,
                selectedSeason = season,
                progress = progress,
                favorite = favorite,
                error = error,
                loading = loading,
                topNavRequester = topNavRequester,
                contentEntryRequester = contentEntryRequester,
                initialEpisodeIndex = screenState.selectedEpisodeIndex[route] ?: 0,
                restoreEpisodeFocus = screenState.selectedEpisodeIndex.containsKey(route),
                onSeason = { selectedSeason ->
                    season = selectedSeason
                    screenState.selectedSeason[route] = selectedSeason
                    screenState.selectedEpisodeIndex[route] = 0
                },
                onEpisodeFocused = { index -> screenState.selectedEpisodeIndex[route] = index },
                onEpisode = { episode, resume ->
                    screenState.selectedSeason[route] = episode.seasonNumber
                    episodes.filter { it.seasonNumber == episode.seasonNumber }
                        .indexOfFirst { it.key == episode.key }
                        .takeIf { it >= 0 }
                        ?.let { screenState.selectedEpisodeIndex[route] = it }
                    val episodeUrl = StreamUrlFactory.forEpisode(provisioning, episode)
                    if (episodeUrl.isNotBlank()) {
                        // Reached only for a non-blank stream URL. Otherwise the tap still records
                        // the season and index but starts nothing.
                        val category = categories.firstOrNull { it.id == item.categoryId }?.name.orEmpty()
                        // Falls back to the episode poster when the series has none.
                        val seriesPoster = if (item.poster.isNullOrBlank()) episode.poster else item.poster
                        val adult = AdultContentPolicy.isAdult(item, category)
                        playerManagerProvider().playVod(PlaybackTarget(
                            episode.key,
                            episode.title,
                            episodeUrl,
                            "episode",
                            "${item.title} • T${episode.seasonNumber} E${episode.episodeNumber}",
                            episode.id,
                            item.categoryId,
                            seriesPoster,
                            episode.containerExt,
                            item.id,
                            item.title,
                            episode.seasonNumber,
                            episode.episodeNumber,
                            adult
                        ), resume)
                        // Called after playVod has been given the target, so the host switches to
                        // the player screen last.
                        onOpenPlayer()
                    }
                },
                onToggleFavorite = {
                    val category = categories.firstOrNull { it.id == item.categoryId }?.name.orEmpty()
                    scope.launch { toggleFavorite(catalog, item, category, favoriteState) }
                },
                onClose = ::closeSeriesDetail
            )
        }
    }
}
