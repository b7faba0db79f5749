package br.com.torrevia.iptv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.ui.components.AppTopNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State holders and handlers of the app shell: route changes, player closing,
// catalog and banner opening, and the shell layout with the top navigation.

internal fun createRouteName(container: AppContainer): MutableState<String> =
    mutableStateOf(container.screenState.lastRoute.name)

private fun routeName(state: MutableState<String>): String = state.value

internal fun createPlayerOpen(): MutableState<Boolean> = mutableStateOf(false)

private fun isPlayerOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setPlayerOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

internal fun createNavCounter(): MutableIntState = mutableIntStateOf(0)

private fun navCount(state: MutableIntState): Int = state.intValue

internal fun createNullableText(): MutableState<String?> = mutableStateOf(null)

private fun pendingTarget(state: MutableState<String?>): String? = state.value

internal fun createSearchActive(): MutableState<Boolean> = mutableStateOf(false)

private fun isSearchActive(state: MutableState<Boolean>): Boolean = state.value

private fun setSearchActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

internal fun createFootballCounter(): MutableIntState = mutableIntStateOf(0)

private fun footballCount(state: MutableIntState): Int = state.intValue

internal fun createLiveCounter(): MutableIntState = mutableIntStateOf(0)

private fun liveCount(state: MutableIntState): Int = state.intValue

private fun pendingBanner(state: MutableState<Banner?>): Banner? = state.value

internal fun playerManagerOf(container: AppContainer): PlayerManager = container.playerManager

internal fun navigate(
    screen: AppRoute,
    container: AppContainer,
    playerManager: PlayerManager?,
    searchActive: MutableState<Boolean>,
    footballResetCounter: MutableIntState,
    playbackTarget: State<PlaybackTarget?>,
    playerOpen: MutableState<Boolean>,
    pendingDetailTarget: MutableState<String?>,
    routeName: MutableState<String>,
    target: AppRoute,
) {
    // Any navigation, including reselecting the current route, closes search first.
    setSearchActive(searchActive, false)
    // Leaving a catalog screen drops its selection.
    if (screen == AppRoute.MOVIES && target != AppRoute.MOVIES) {
        container.screenState.selectedItem.remove(AppRoute.MOVIES)
        container.screenState.selectedCatalogItem.remove(AppRoute.MOVIES)
    }
    if (screen == AppRoute.SERIES && target != AppRoute.SERIES) {
        container.screenState.selectedItem.remove(AppRoute.SERIES)
        container.screenState.selectedCatalogItem.remove(AppRoute.SERIES)
    }
    // Selecting football again resets that screen.
    if (screen == AppRoute.FOOTBALL && target == AppRoute.FOOTBALL) {
        // The screen watches this counter. Only the change of value matters, not the number
        // itself.
        setFootballCounter(footballResetCounter, footballCount(footballResetCounter) + 1)
    }
    // Live playback stops on every route except LIVE, so returning to LIVE keeps the stream
    // running. The selection is stored only when leaving from LIVE, before the player is stopped.
    if (currentTarget(playbackTarget)?.type == "live" && target != AppRoute.LIVE) {
        val liveTarget = currentTarget(playbackTarget)!!
        if (screen == AppRoute.LIVE) {
            // Keep the playing channel selected for the next visit to LIVE.
            if (liveTarget.categoryId.isNotBlank()) {
                container.screenState.selectedCategory[AppRoute.LIVE] = liveTarget.categoryId
            }
            container.screenState.selectedItem[AppRoute.LIVE] = liveTarget.key
            container.screenState.focusedItem[AppRoute.LIVE] = liveTarget.key
        }
        playerManager?.stop()
        setPlayerOpen(playerOpen, false)
    }
    // A pending detail target survives only into MOVIES or SERIES, the routes that open it.
    if (target != AppRoute.MOVIES && target != AppRoute.SERIES) {
        setPendingTarget(pendingDetailTarget, null)
    }
    setRouteName(routeName, target.name)
    // The route is stored in screenState as well, so createRouteName starts from the last route
    // visited.
    container.screenState.lastRoute = target
}

internal fun CoroutineScope.finishVodAndReturnToDetails(
    finished: PlaybackTarget,
    screen: AppRoute,
    container: AppContainer,
    setScreen: (AppRoute) -> Unit,
    pendingDetailTarget: MutableState<String?>,
) {
    // This returns right away. The return to details runs in this scope and is cancelled with it.
    launch {
        returnToDetailsAfterVod(screen, container, finished, setScreen, pendingDetailTarget)
    }
}

internal fun handleBack(
    screen: AppRoute,
    playerManager: PlayerManager?,
    setScreen: (AppRoute) -> Unit,
    playerOpen: MutableState<Boolean>,
    playbackTarget: State<PlaybackTarget?>,
    container: AppContainer,
    navCounter: MutableIntState,
    liveResetCounter: MutableIntState,
) {
    // Back closes an open player before it ever leaves the screen. With no player open, every
    // screen goes back to HOME.
    if (isPlayerOpen(playerOpen)) {
        // Live playback on LIVE is left running after back, and only its channel and category are
        // remembered. Every other case stops the player.
        if (currentTarget(playbackTarget)?.type == "live" && screen == AppRoute.LIVE) {
            val liveTarget = currentTarget(playbackTarget)
            if (liveTarget != null) {
                if (liveTarget.categoryId.isNotBlank()) {
                    container.screenState.selectedCategory[AppRoute.LIVE] = liveTarget.categoryId
                }
                container.screenState.selectedItem[AppRoute.LIVE] = liveTarget.key
                container.screenState.focusedItem[AppRoute.LIVE] = liveTarget.key
            }
        } else {
            playerManager?.stop()
        }
        setPlayerOpen(playerOpen, false)
        // HOME gets a nav counter bump after the player closes. The counter's only role is to
        // change.
        if (screen == AppRoute.HOME) {
            setNavCounter(navCounter, navCount(navCounter) + 1)
        }
        // This uses the same condition as the check above, so the live reset counter moves only
        // when live playback stayed running on LIVE.
        if (currentTarget(playbackTarget)?.type == "live" && screen == AppRoute.LIVE) {
            setLiveCounter(liveResetCounter, liveCount(liveResetCounter) + 1)
        }
    } else {
        setScreen(AppRoute.HOME)
    }
}

internal fun closePlayer(
    screen: AppRoute,
    container: AppContainer,
    playbackTarget: State<PlaybackTarget?>,
    playerOpen: MutableState<Boolean>,
    liveResetCounter: MutableIntState,
) {
    if (screen == AppRoute.LIVE) {
        // Live playback keeps running on the LIVE screen; only the selection is stored.
        val target = currentTarget(playbackTarget)
        if (target != null && target.type == "live") {
            if (target.categoryId.isNotBlank()) {
                container.screenState.selectedCategory[AppRoute.LIVE] = target.categoryId
            }
            container.screenState.selectedItem[AppRoute.LIVE] = target.key
            container.screenState.focusedItem[AppRoute.LIVE] = target.key
        }
    } else {
        // Outside LIVE, closing always stops playback.
        container.playerManager.stop()
    }
    setPlayerOpen(playerOpen, false)
    // The counter is bumped after setPlayerOpen, so the screen sees the player closed when it
    // reacts.
    if (screen == AppRoute.LIVE) {
        if (currentTarget(playbackTarget)?.type == "live") {
            setLiveCounter(liveResetCounter, liveCount(liveResetCounter) + 1)
        }
    }
}

/**
 * Unlike closePlayer, this stops playback on every screen, LIVE included.
 */
internal fun exitPlayer(
    container: AppContainer,
    screen: AppRoute,
    playerOpen: MutableState<Boolean>,
    navCounter: MutableIntState,
) {
    container.playerManager.stop()
    setPlayerOpen(playerOpen, false)
    if (screen == AppRoute.HOME) {
        setNavCounter(navCounter, navCount(navCounter) + 1)
    }
}

internal fun CoroutineScope.openCatalogItem(
    item: CatalogItemEntity,
    container: AppContainer,
    screen: AppRoute,
    setScreen: (AppRoute) -> Unit,
    pendingDetailTarget: MutableState<String?>,
) {
    // This returns right away. The screen changes once showCatalogItem runs in the coroutine.
    launch {
        showCatalogItem(item, container, screen, setScreen, pendingDetailTarget)
    }
}

internal fun CoroutineScope.openBannerInfo(
    target: Banner?,
    container: AppContainer,
    screen: AppRoute,
    setScreen: (AppRoute) -> Unit,
    pendingDetailTarget: MutableState<String?>,
    pendingBanner: MutableState<Banner?>,
) {
    // A null banner switches to MOVIES at once, without launching a coroutine.
    if (target == null) {
        setScreen(AppRoute.MOVIES)
    } else {
        launch {
            showBannerInfo(target, container, screen, setScreen, pendingDetailTarget, pendingBanner)
        }
    }
}

/**
 * Opens the banner's content, or the movies screen when there is no banner.
 */
internal fun CoroutineScope.openBanner(
    target: Banner?,
    container: AppContainer,
    clientState: ClientState,
    setScreen: (AppRoute) -> Unit,
    setup: (AppRoute) -> Unit,
    pendingDetailTarget: MutableState<String?>,
    pendingBanner: MutableState<Banner?>,
) {
    if (target == null) {
        setScreen(AppRoute.MOVIES)
    } else {
        launch {
            showBanner(target, container, clientState, setup, pendingDetailTarget, pendingBanner)
        }
    }
}

internal fun createSearchText(): MutableState<String> = mutableStateOf("")

private fun searchText(state: MutableState<String>): String = state.value

@Composable
internal fun BoxScope.content(
    screen: AppRoute,
    startupState: ClientState,
    setScreen: (AppRoute) -> Unit,
    topNavRequesters: Map<AppRoute, FocusRequester>,
    contentRequesters: Map<AppRoute, FocusRequester>,
    saveableStateHolder: SaveableStateHolder,
    searchActive: MutableState<Boolean>,
    container: AppContainer,
    setPendingDetailTarget: (AppRoute) -> Unit,
    setDetailReturnRoute: (AppRoute) -> Unit,
    setPendingBuyTarget: (AppRoute) -> Unit,
    searchText: MutableState<String>,
    openAccount: () -> Unit,
    playerOpen: MutableState<Boolean>,
    resetKey: MutableIntState,
    scope: CoroutineScope,
    setPendingBanner: MutableState<String>,
    completeVodPlayback: MutableState<String?>,
    footballResetCounter: MutableIntState,
    pendingRefocusTarget: State<PlaybackTarget?>,
    liveResetCounter: MutableIntState,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The top navigation is hidden while search is active.
        if (!isSearchActive(searchActive)) {
            // Trial accounts show a label built from trialExpiresAt, and others show expiresAt
            // unchanged.
            val expiry = if (startupState.isTrial) {
                val trialExpiresAt = startupState.trialExpiresAt
                // Shows the trial end as day/month hour:minute.
                val parts = trialExpiresAt.take(10).split("-")
                // For "yyyy-MM-ddTHH:mm..." this gives "dd/MM HH:mm". Characters 11 to 15 are
                // taken as the time whatever sits at index 10. Without three dash-separated parts,
                // the label ends with an empty date.
                val formatted = if (parts.size == 3) {
                    parts[2] + "/" + parts[1] + " " + trialExpiresAt.drop(11).take(5)
                } else {
                    ""
                }
                "Teste até $formatted"
            } else {
                startupState.expiresAt
            }
            // Keyed on setScreen, so AppTopNav gets the same callback instance across
            // recompositions until setScreen changes.
            val onAccountClick = remember(setScreen) { { openAccount(setScreen) } }
            AppTopNav(
                screen,
                startupState.customerName,
                expiry,
                setScreen,
                onAccountClick,
                topNavRequesters,
                contentRequesters,
            )
        }
        // Saveable state is held per route name, so each screen restores its own remembered state
        // when it is shown again.
        saveableStateHolder.SaveableStateProvider(screen.name) {
            AppShellScreen(
                screen,
                startupState,
                container,
                topNavRequesters,
                contentRequesters,
                setScreen,
                setPendingDetailTarget,
                setDetailReturnRoute,
                setPendingBuyTarget,
                searchText,
                openAccount,
                searchActive,
                playerOpen,
                resetKey,
                scope,
                setPendingBanner,
                completeVodPlayback,
                footballResetCounter,
                pendingRefocusTarget,
                liveResetCounter,
            )
        }
    }
}

private fun openAccount(setScreen: (AppRoute) -> Unit) {
    setScreen(AppRoute.ACCOUNT)
}
