/*
 * Shows a movie catalog grid and, once an item is picked, a detail overlay drawn over it. The
 * current pick lives in local Compose state and is copied into ScreenStateStore maps keyed by
 * route, so coming back to the route can reopen the same movie and refocus it. Each change of
 * selection starts a two-stage load: watch progress, favorite flag and details first, then
 * loadMovieDetails fills related items. Overlay callbacks start VOD playback, pause and resume the
 * player around trailers, toggle favorites or switch to a related movie. Closing by back or by
 * onClose writes the focus keys back and clears the stored selection.
 */
package br.com.torrevia.iptv.feature.movies

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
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
import br.com.torrevia.iptv.ui.components.MovieDetailOverlay
import br.com.torrevia.iptv.ui.components.TvFocusRegion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * route, gridTitle, categoryFilter, virtualItems and showCategoryPane are handed unchanged to
 * CatalogGridScreen, so other routes can reuse this screen with their own grid settings.
 */
@Composable
fun MoviesScreen(
    catalog: CatalogRepository,
    screenState: ScreenStateStore,
    provisioning: IptvProvisioning,
    playerManagerProvider: () -> PlayerManager,
    adultAccessManager: AdultAccessManager,
    backgroundUrl: String,
    route: AppRoute = AppRoute.MOVIES,
    gridTitle: String = "Filmes",
    categoryFilter: (CategoryEntity) -> Boolean = { true },
    virtualItems: List<CatalogItemEntity>? = null,
    showCategoryPane: Boolean = true,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    onDetailVisibilityChanged: (Boolean) -> Unit = {},
    onDetailClosed: () -> Unit = {},
    onOpenPlayer: () -> Unit,
) {
    // A non-null value means the overlay is open and the grid's focus region is disabled.
    var selected by remember { mutableStateOf<CatalogItemEntity?>(null) }
    // details, related and favorite are also kept as State objects, not just delegates, because
    // loadMovieDetails and toggleMovieFavorite receive those objects and write into them.
    val detailsState = remember { mutableStateOf<MovieDetails?>(null) }
    var details by detailsState
    var saved by remember { mutableStateOf<WatchProgressEntity?>(null) }
    val relatedState = remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    var related by relatedState
    val favoriteState = remember { mutableStateOf(false) }
    var favorite by favoriteState
    var loading by remember { mutableStateOf(false) }
    // Holds whether the player was playing when a trailer appeared, so it is resumed only in that
    // case.
    var wasPlaying by remember { mutableStateOf(false) }
    // Sent to the grid as restoreFocusKey. It is set to the key of the movie being closed and
    // cleared when a new movie is opened from the grid.
    var focusedKey by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Starts as an empty list. Until categories arrive, the category-name lookups below give an
    // empty name.
    val categories by catalog.categories("movie").collectAsState(emptyList())

    // Keyed on the item key, so switching straight from one movie to another reports true again.
    LaunchedEffect(selected?.key) { onDetailVisibilityChanged(selected != null) }

    // Restaura o filme selecionado anteriormente nesta rota.
    LaunchedEffect(Unit) {
        if (selected != null) return@LaunchedEffect
        val remembered = screenState.selectedCatalogItem[route]
        val rememberedKey = screenState.selectedItem[route]
        // A stored entity wins. Otherwise a stored key is looked up by findByKey. If that fails,
        // the text after "movie:" is used as an id, so "movie:42" leads to findById("movie",
        // "42"). A key without that prefix gives "" and nothing is selected.
        when {
            remembered != null -> selected = remembered
            rememberedKey == null -> Unit
            rememberedKey.isBlank() -> Unit
            else -> {
                selected = catalog.findByKey(rememberedKey)
                    ?: rememberedKey.substringAfter("movie:", "")
                        .takeIf { it.isNotBlank() }
                        ?.let { id -> catalog.findById("movie", id) }
            }
        }
    }

    // Keying on the item key means a new key cancels the running load and starts over, while
    // recomposing with the same movie does not reload it.
    LaunchedEffect(selected?.key) {
        val item = selected ?: return@LaunchedEffect
        // Clears the previous movie's data first, so the overlay never shows it next to the new
        // item.
        details = null
        related = emptyList()
        loading = true
        // The first stage returns three values, taken apart as progress, favorite flag and
        // details. loading turns false right after it, so the overlay can be used while related
        // items still load.
        val (progress, isFavorite, loadedDetails) = coroutineScope {
            MovieDetailsLoader(catalog, item, provisioning)(this)
        }
        saved = progress
        favorite = isFavorite
        details = loadedDetails
        loading = false
        // The second stage writes related items, and possibly newer details, straight into the
        // shared State objects.
        coroutineScope {
            loadMovieDetails(catalog, item, loadedDetails, relatedState, detailsState)
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Turned off while the overlay is open, so remote navigation does not move inside the grid
        // behind it.
        TvFocusRegion(enabled = selected == null) {
            CatalogGridScreen(
                type = "movie",
                backgroundUrl = backgroundUrl,
                route = route,
                catalog = catalog,
                screenState = screenState,
                adultAccessManager = adultAccessManager,
                title = gridTitle,
                restoreFocusKey = focusedKey,
                topNavRequester = topNavRequester,
                contentEntryRequester = if (selected == null) contentEntryRequester else null,
                categoryFilter = categoryFilter,
                virtualItems = virtualItems,
                showCategoryPane = showCategoryPane,
            ) { item ->
                focusedKey = null
                // The store is updated before selected changes, so the restore effect above can
                // reopen this movie on a later visit to the route.
                screenState.selectedCategory[route] = item.categoryId
                screenState.focusedCategory[route] = item.categoryId
                screenState.selectedCatalogItem[route] = item
                screenState.focusedItem[route] = item.key
                selected = item
            }
        }
        // Drawn after the grid inside the Box, so the overlay is painted on top of it.
        selected?.let { mediaItem ->
            BackHandler {
                // Only present while a movie is selected, and it does the same steps as onClose.
                // Removing both stored selection entries stops the restore effect from reopening
                // the movie.
                focusedKey = mediaItem.key
                screenState.selectedCategory[route] = mediaItem.categoryId
                screenState.focusedCategory[route] = mediaItem.categoryId
                screenState.focusedItem[route] = mediaItem.key
                screenState.selectedItem.remove(route)
                screenState.selectedCatalogItem.remove(route)
                selected = null
                onDetailClosed()
            }
            MovieDetailOverlay(
                item = mediaItem,
                details = details,
                progress = saved,
                loading = loading,
                related = related,
                favorite = favorite,
                topNavRequester = topNavRequester,
                contentEntryRequester = contentEntryRequester,
                loadActorMovies = { person ->
                    // VODs locais relacionados ao ator.
                    catalog.actorMovies(person.id)
                },
                onTrailerVisibility = { required ->
                    val manager = playerManagerProvider()
                    if (required) {
                        // The playing state is read before pausing; reading it afterwards would
                        // always be false.
                        wasPlaying = manager.player.isPlaying
                        manager.player.pause()
                    } else if (wasPlaying) {
                        // Cleared here so that a later hide without a new pause does not start
                        // playback again.
                        wasPlaying = false
                        manager.player.play()
                    }
                },
                onPlay = { startPosition ->
                    val url = StreamUrlFactory.forItem(provisioning, mediaItem)
                    if (url.isNotBlank()) {
                        // If categories have not loaded yet, this is an empty name, which is still
                        // passed to the adult check.
                        val categoryName = categories.firstOrNull { it.id == mediaItem.categoryId }?.name.orEmpty()
                        // Reached only when a stream URL was built. With a blank URL nothing plays
                        // and onOpenPlayer is not called.
                        playerManagerProvider().playVod(
                            PlaybackTarget(
                                key = mediaItem.key,
                                title = mediaItem.title,
                                url = url,
                                type = "movie",
                                contentId = mediaItem.id,
                                categoryId = mediaItem.categoryId,
                                poster = details?.poster?.takeIf { it.isNotBlank() } ?: mediaItem.poster,
                                containerExt = mediaItem.containerExt,
                                isAdult = AdultContentPolicy.isAdult(mediaItem, categoryName),
                            ),
                            startPosition,
                        )
                        // Navigation to the player happens only after playVod has been given the
                        // target.
                        onOpenPlayer()
                    }
                },
                onToggleFavorite = {
                    val categoryName = categories.firstOrNull { it.id == mediaItem.categoryId }?.name.orEmpty()
                    scope.launch { toggleMovieFavorite(catalog, mediaItem, categoryName, favoriteState) }
                },
                onRelated = { item ->
                    screenState.selectedCategory[route] = item.categoryId
                    screenState.focusedCategory[route] = item.categoryId
                    screenState.focusedItem[route] = item.key
                    screenState.selectedCatalogItem[route] = item
                    selected = item
                },
                onClose = {
                    focusedKey = mediaItem.key
                    screenState.selectedCategory[route] = mediaItem.categoryId
                    screenState.focusedCategory[route] = mediaItem.categoryId
                    screenState.focusedItem[route] = mediaItem.key
                    screenState.selectedItem.remove(route)
                    screenState.selectedCatalogItem.remove(route)
                    selected = null
                    onDetailClosed()
                },
            )
        }
    }
}
