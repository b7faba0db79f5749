/*
 * Shows a Kids or Anime section as a switch between movies and series. The route's special items
 * are loaded from the catalog repository and passed to the shared movie or series screen.
 * KidsAnimeScreen keeps the chosen mode in saveable state and reloads when the route, catalog
 * revision, mode or retry token changes. Until a list is ready it shows a loading text or a retry
 * box. Two toggle buttons above the content link D-pad focus between each other, the top
 * navigation and the content entry point, and switching mode clears this route's entries in
 * ScreenStateStore.
 */
package br.com.torrevia.iptv.feature.special

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.feature.movies.MoviesScreen
import br.com.torrevia.iptv.feature.series.SeriesScreen
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

import java.util.concurrent.CancellationException

@Composable
fun KidsAnimeScreen(
    route: AppRoute,
    catalog: CatalogRepository,
    screenState: ScreenStateStore,
    provisioning: IptvProvisioning,
    playerManagerProvider: () -> PlayerManager,
    adultAccessManager: AdultAccessManager,
    backgroundUrl: String,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    onDetailVisibilityChanged: (Boolean) -> Unit = {},
    hideChrome: Boolean = false,
    onOpenPlayer: () -> Unit,
) {
    // Any other route throws IllegalArgumentException, because the catalog calls below are only
    // made for these two sections.
    require(route == AppRoute.KIDS || route == AppRoute.ANIME)
    // The mode is stored by enum name so rememberSaveable holds a plain String. Keying it on
    // route.name resets each newly shown route to movies.
    var modeName by rememberSaveable(route.name) { mutableStateOf(SpecialMode.MOVIES.name) }
    // An unknown saved name falls back to MOVIES instead of throwing.
    val mode = runCatching { SpecialMode.valueOf(modeName) }.getOrDefault(SpecialMode.MOVIES)
    val catalogRevision by catalog.catalogRevision.collectAsState()
    // Both lists are keyed on route only, so switching mode keeps the other mode's list cached for
    // a quick switch back.
    var movies by remember(route) { mutableStateOf(emptyList<CatalogItemEntity>()) }
    var series by remember(route) { mutableStateOf(emptyList<CatalogItemEntity>()) }
    // Keying on mode as well makes a freshly selected mode start as loading with no error on its
    // first composition.
    var isLoading by remember(route, mode) { mutableStateOf(true) }
    var loadError by remember(route, mode) { mutableStateOf("") }
    // The retry box increments this, and as a key of the effect below it restarts the load.
    var reloadToken by remember(route) { mutableStateOf(0) }

    // A change to any key cancels the running load and starts a new one.
    LaunchedEffect(route, catalogRevision, mode, reloadToken) {
        // The loading text is shown only when the current mode has no items yet. For example, if
        // catalogRevision changes while movies holds 40 items, isLoading becomes false, the old
        // grid stays visible, and the list is replaced when the call returns.
        isLoading = when (mode) {
            SpecialMode.MOVIES -> movies.isEmpty()
            SpecialMode.SERIES -> series.isEmpty()
        }
        loadError = ""
        try {
            when (mode) {
                SpecialMode.MOVIES -> {
                    movies = catalog.specialMovieItems(route)
                }

                SpecialMode.SERIES -> {
                    series = catalog.specialSeriesItems(route)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // The previous list is kept, but the error box still replaces the grid because the
            // branch below checks loadError first.
            loadError = "Não foi possível carregar esta seção."
        } finally {
            // This runs on success, failure and cancellation alike.
            isLoading = false
        }
    }

    // The movies button takes the caller's content entry requester when one is given, so focus
    // sent into this screen lands on the movies button.
    val moviesFocus = contentEntryRequester ?: remember { FocusRequester() }
    val seriesFocus = remember { FocusRequester() }
    // A new requester per mode keeps the newly shown content from inheriting a requester bound to
    // the other screen's node.
    val contentEntryFocus = remember(mode) { FocusRequester() }

    fun changeMode(newMode: SpecialMode) {
        // Pressing the already selected button keeps the current scroll and selection untouched.
        if (newMode == mode) return
        modeName = newMode.name
        // Both modes store their state under the same route key, so stale selection and scroll
        // from one mode would otherwise carry into the other.
        clearSpecialRouteState(screenState, route)
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // With hideChrome the toggle row is gone, the content padding drops to zero, and the child
        // screens get no top navigation requester.
        if (!hideChrome) {
            Row(
                modifier = Modifier.padding(start = 28.dp, top = 6.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                SpecialTypeButton(
                    text = "FILMES",
                    selected = mode == SpecialMode.MOVIES,
                    requester = moviesFocus,
                    focusLeft = FocusRequester.Cancel,
                    focusRight = seriesFocus,
                    focusUp = topNavRequester,
                    focusDown = if (isLoading) FocusRequester.Cancel else contentEntryFocus,
                    onClick = { changeMode(SpecialMode.MOVIES) }
                )
                SpecialTypeButton(
                    text = "SÉRIES",
                    selected = mode == SpecialMode.SERIES,
                    requester = seriesFocus,
                    focusLeft = moviesFocus,
                    focusRight = FocusRequester.Cancel,
                    focusUp = topNavRequester,
                    focusDown = if (isLoading) FocusRequester.Cancel else contentEntryFocus,
                    onClick = { changeMode(SpecialMode.SERIES) }
                )
            }
        }

        Box(
            Modifier
                .fillMaxSize()
                .padding(top = if (hideChrome) 0.dp else 48.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The loading text takes priority over an error. A retry clears loadError at the start
            // of the next load.
            if (isLoading || loadError.isNotBlank()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (isLoading) {
                        UltraText(
                            "Carregando ${route.label}...",
                            fontSize = 18,
                            color = Color.White
                        )
                    } else {
                        // The retry box uses contentEntryFocus so that pressing down from a toggle
                        // button reaches it, and pressing up returns to the active mode's button.
                        TvFocusableBox(
                            onClick = { reloadToken += 1 },
                            modifier = Modifier
                                .width(420.dp)
                                .height(80.dp),
                            focusRequester = contentEntryFocus,
                            focusUp = if (mode == SpecialMode.MOVIES) moviesFocus else seriesFocus
                        ) { UltraText("$loadError Tentar novamente", fontSize = 16, color = Color.White) }
                    }
                }
            } else when (mode) {
                SpecialMode.MOVIES -> MoviesScreen(
                    catalog = catalog,
                    screenState = screenState,
                    provisioning = provisioning,
                    playerManagerProvider = playerManagerProvider,
                    adultAccessManager = adultAccessManager,
                    backgroundUrl = backgroundUrl,
                    route = route,
                    gridTitle = if (route == AppRoute.KIDS) "Kids • Filmes" else "Anime • Filmes",
                    categoryFilter = { true },
                    virtualItems = movies,
                    showCategoryPane = false,
                    topNavRequester = if (hideChrome) null else moviesFocus,
                    contentEntryRequester = contentEntryFocus,
                    onDetailVisibilityChanged = onDetailVisibilityChanged,
                    onOpenPlayer = onOpenPlayer
                )

                // This mirrors the movies branch, using the series list, the series title and the
                // series toggle button as the up target.
                SpecialMode.SERIES -> SeriesScreen(
                    catalog = catalog,
                    screenState = screenState,
                    provisioning = provisioning,
                    playerManagerProvider = playerManagerProvider,
                    adultAccessManager = adultAccessManager,
                    backgroundUrl = backgroundUrl,
                    route = route,
                    gridTitle = if (route == AppRoute.KIDS) "Kids • Séries" else "Anime • Séries",
                    categoryFilter = { true },
                    virtualItems = series,
                    showCategoryPane = false,
                    topNavRequester = if (hideChrome) null else seriesFocus,
                    contentEntryRequester = contentEntryFocus,
                    onDetailVisibilityChanged = onDetailVisibilityChanged,
                    onOpenPlayer = onOpenPlayer
                )
            }
        }
    }
}

/**
 * The selected flag sets the red border and darker fill. Focus alone only brightens the label and
 * uses the white focus border and slight scale.
 */
@Composable
private fun SpecialTypeButton(
    text: String,
    selected: Boolean,
    requester: FocusRequester,
    focusLeft: FocusRequester?,
    focusRight: FocusRequester?,
    focusUp: FocusRequester?,
    focusDown: FocusRequester?,
    onClick: () -> Unit,
) {
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier
            .width(190.dp)
            .height(44.dp),
        focusedScale = 1.025f,
        cornerRadius = 10.dp,
        focusedBorderColor = Color.White,
        borderColor = if (selected) UltraColors.red else Color(0x77545A65),
        containerColor = Color(if (selected) 0xCC391116 else 0x99171920),
        focusRequester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
    ) { focused ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            UltraText(
                text,
                fontSize = 13,
                bold = true,
                color = if (selected || focused) Color.White else Color(0xFFE4E6EB)
            )
        }
    }
}

/**
 * Removes every per-route selection and focus entry and sets the saved scroll index and offset to
 * zero, so the next grid opens at the top with nothing selected.
 */
private fun clearSpecialRouteState(screenState: ScreenStateStore, route: AppRoute) {
    screenState.selectedCategory.remove(route)
    screenState.focusedCategory.remove(route)
    screenState.selectedItem.remove(route)
    screenState.selectedCatalogItem.remove(route)
    screenState.focusedItem.remove(route)
    screenState.scrollIndex[route] = 0
    screenState.scrollOffset[route] = 0
}
