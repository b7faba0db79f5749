/*
 * Runs the signed-in part of the TV app in Compose. Gate composables choose what to show: a
 * waiting screen, a renewal dialog that cannot be dismissed, a catalog-sync loading screen, or the
 * app shell. AppShell keeps the current route, the fullscreen-player flag, focus-restore counters
 * and a pending detail-return route in saveable holders. Plain top-level functions such as
 * navigate, handleBack, closePlayer and exitPlayer take those holders and the container and change
 * them in place, together with container.screenState maps and the player manager. The shell draws
 * either a fullscreen player or the top navigation plus the route's screen, and runs side effects
 * for heartbeats, telemetry, football prewarm and asset prefetch.
 */
package br.com.torrevia.iptv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import br.com.torrevia.iptv.core.assets.PortalAssetStore
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.SessionUiState
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.core.telemetry.Telemetry
import br.com.torrevia.iptv.core.update.AppUpdateUiState
import br.com.torrevia.iptv.data.football.FootballRepository
import br.com.torrevia.iptv.feature.account.AccountScreen
import br.com.torrevia.iptv.feature.f1.F1Screen
import br.com.torrevia.iptv.feature.favorites.FavoritesScreen
import br.com.torrevia.iptv.feature.football.FootballScreen
import br.com.torrevia.iptv.feature.history.HistoryScreen
import br.com.torrevia.iptv.feature.home.HomeScreen
import br.com.torrevia.iptv.feature.live.LiveFullscreenPlayer
import br.com.torrevia.iptv.feature.live.LiveScreen
import br.com.torrevia.iptv.feature.movies.MoviesScreen
import br.com.torrevia.iptv.feature.player.VodFullscreenPlayer
import br.com.torrevia.iptv.feature.search.SearchScreen
import br.com.torrevia.iptv.feature.series.SeriesScreen
import br.com.torrevia.iptv.feature.special.KidsAnimeScreen
import br.com.torrevia.iptv.ui.components.AdultPinDialog
import br.com.torrevia.iptv.ui.components.AppTopNav
import br.com.torrevia.iptv.ui.components.DeviceTransferScreen
import br.com.torrevia.iptv.ui.components.ScreenBackground
import br.com.torrevia.iptv.ui.components.StartupBannerHost
import br.com.torrevia.iptv.ui.components.StartupLoadingScreen
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shown while the session waits for a credential. The LaunchedEffect is keyed on Unit, so its
 * heartbeat loop lives exactly as long as this composable stays in composition and is cancelled
 * when it leaves.
 */
@Composable
internal fun AwaitingCredentialGate(container: AppContainer, ready: SessionUiState.Ready) {
    // Reports the awaiting state every 15 seconds while this gate is shown.
    LaunchedEffect(Unit) {
        // The loop has no exit condition of its own; only cancellation of the effect ends it.
        while (true) {
            container.sessionRepository.heartbeat("awaiting_credential")
            delay(15_000)
        }
    }
    // Trial sessions get a title that includes the trial duration label. Every other session gets
    // DeviceTransferScreen's default texts.
    if (ready.state.isTrial) {
        DeviceTransferScreen(
            title = "Preparando seu teste de ${ready.state.trialDurationLabel}",
            message = "Aguarde enquanto liberamos seu acesso e preparamos o catálogo.",
        )
    } else {
        DeviceTransferScreen()
    }
}

/**
 * Blocks the app with a full-width dialog that holds the account screen in renewal mode. Back
 * presses and outside taps are disabled and onDismissRequest is empty, so the dialog stays up for
 * as long as this composable is composed.
 */
@Composable
internal fun ExpiredAccountGate(
    container: AppContainer,
    ready: SessionUiState.Ready,
) {
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // onAdultAccessExpired reads the player through playerManagerIfInitialized. When it
        // returns null there is nothing to stop. Playback is stopped only when the current target
        // is adult.
        AccountScreen(
            session = container.accountRepository,
            backgroundUrl = ready.state.appearance.bgHomeUrl,
            requiresRenewal = true,
            adultAccessManager = container.adultAccessManager,
            onAdultAccessExpired = {
                container.adultAccessManager.lock()
                val playerManager = container.playerManagerIfInitialized()
                if (playerManager?.current?.value?.isAdult == true) playerManager.stop()
            },
            onLogout = { container.sessionRepository.logout() },
            onRenewSubscription = { container.sessionRepository.refresh() },
        )
    }
}

// Checks for a local catalog, runs the initial or incremental sync, and shows a loading
// screen until the catalog is ready.
@Composable
internal fun ReadyCatalogGate(
    container: AppContainer,
    ready: SessionUiState.Ready,
) {
    val provisioning = ready.state.provisioning
    val syncState by container.catalogRepository.syncState.collectAsState()
    // Holds three states. null means the local check is still running. false means the initial
    // sync is running or has failed. true means the catalog is usable. Keying remember on
    // provisioning.version resets it to null whenever that version changes.
    val catalogReady = remember(provisioning.version) { mutableStateOf<Boolean?>(null) }
    // The retry button bumps this token. Because it is a key of the effect below, each bump reruns
    // the check and sync.
    val retryToken = remember { mutableIntStateOf(0) }

    // Restarts on a new provisioning version or a retry. A restart cancels any sync still running
    // from the previous run.
    LaunchedEffect(provisioning.version, retryToken.intValue) {
        val hasCatalog = container.catalogRepository.hasInitialCatalog(provisioning)
        if (!hasCatalog) {
            catalogReady.value = false
            // If the initial sync fails, catalogReady stays false. The loading screen then keeps
            // showing syncState, including its error and the retry action.
            val result = container.catalogRepository.runInitialSync(provisioning)
            if (result.isSuccess) {
                catalogReady.value = true
            }
        } else {
            // With a catalog already stored, the shell opens at once and the incremental sync runs
            // afterwards. runCatching keeps an exception from that sync from escaping the effect.
            catalogReady.value = true
            runCatching { container.catalogRepository.syncIfNeeded(provisioning) }
        }
    }

    when (catalogReady.value) {
        true -> AppShell(container = container, ready = ready)
        false -> {
            val startupState = syncState
            // Sets a floor of 6 on the shown progress. A progress of 0 or below becomes 6 through
            // the elvis fallback. A progress of 3 passes takeIf but is raised to 6 by
            // coerceAtLeast. A progress of 40 is shown as 40.
            val startupProgress = (startupState.progress.takeIf { startupState.progress > 0 } ?: 6).coerceAtLeast(6)
            val startupMessage = startupState.message.ifBlank { "Preparando canais, filmes e séries..." }
            StartupLoadingScreen(
                progress = startupProgress,
                message = startupMessage,
                error = startupState.error,
                onRetry = { retryToken.intValue += 1 },
            )
        }
        // While the local check runs, the loading screen has a fixed progress and no retry action.
        null -> StartupLoadingScreen(
            progress = 6,
            message = "Verificando biblioteca local...",
        )
    }
}

/**
 * Main shell after the catalog is ready. It restores its holders from saved state, picks which
 * player manager to observe, starts its side effects, and draws either the fullscreen player or
 * the route content with its background and the adult PIN dialog.
 */
@Composable
private fun AppShell(container: AppContainer, ready: SessionUiState.Ready) {
    val state = ready.state
    // Collected so the startup banner host knows whether the update manager is in any state other
    // than Idle.
    val autoUpdateState = container.appUpdateManager.uiState.collectAsState()
    StartupBannerHost(
        container.sessionRepository,
        ready.offline,
        autoUpdateState.value !is AppUpdateUiState.Idle
    )

    // These holders come from the create* functions and survive recreation through
    // rememberSaveable. The route starts from container.screenState.lastRoute.
    val routeName = rememberSaveable { createRouteName(container) }
    val fullscreenPlayer = rememberSaveable { createPlayerOpen() }
    val vodReturnFocus = rememberSaveable { createNavCounter() }
    val detail = rememberSaveable { createNullableText() }
    val searchActive = rememberSaveable { createSearchActive() }
    val footballResetCounter = rememberSaveable { createFootballCounter() }
    val liveReturnFocus = rememberSaveable { createLiveCounter() }
    // Uses plain remember, so a banner waiting for the PIN is not restored after recreation,
    // unlike the holders above.
    val pendingBannerForPin = remember { mutableStateOf<Banner?>(null) }

    // The route is saved by its enum name; an unknown name falls back to HOME.
    val current = runCatching { AppRoute.valueOf(routeName.value) }.getOrDefault(AppRoute.HOME)
    // Two FocusRequester maps, one for the top-nav items and one for each screen's content entry
    // point. Both cover every AppRoute and are created once.
    val focusRequesters = remember { AppRoute.entries.associateWith { FocusRequester() } }
    val expandFocusRequesters = remember { AppRoute.entries.associateWith { FocusRequester() } }
    // Keeps each route's saveable UI state apart, keyed by route name in AppShellContent.
    val routeSaveableStateHolder = rememberSaveableStateHolder()
    val coroutineScope = rememberCoroutineScope()
    // Reads container.playerManager only when a screen calls it. Remembering it per container
    // keeps the lambda instance the same across recompositions.
    val onPlayerLookup = remember(container) { { container.playerManager } }
    // Live, football and the fullscreen player need a player; elsewhere it is only used if already created.
    val activePlayerManager = if (current == AppRoute.LIVE || current == AppRoute.FOOTBALL || fullscreenPlayer.value) {
        container.playerManager
    } else {
        container.playerManagerIfInitialized()
    }
    // A flow that always stays null. When no player manager exists yet, currentPlayback collects
    // from it, so it is always a State whose value is null.
    val fallbackPlaybackFlow = remember { MutableStateFlow<PlaybackTarget?>(null) }
    val currentPlayback = (activePlayerManager?.current ?: fallbackPlaybackFlow).collectAsState()

    LaunchedEffect(current) {
        // The telemetry screen name is the lowercased enum name, for example AppRoute.MOVIES
        // becomes "movies".
        Telemetry.setScreen(current.name.lowercase())
    }
    LaunchedEffect(Unit) {
        // The football repository is obtained on Dispatchers.IO 2.5 seconds after the shell opens.
        // prewarm is then called from the effect's own context.
        delay(2_500)
        withContext(Dispatchers.IO) { container.footballRepository }.prewarm()
    }

    // Keyed on the playback key and type, so it runs whenever the target changes, and on opening
    // fullscreen, in case playback ended before that. If playback ends while fullscreen is open,
    // fullscreen is closed, since the VOD branch draws nothing for a null target.
    LaunchedEffect(currentPlayback.value?.key, currentPlayback.value?.type, fullscreenPlayer.value) {
        if (fullscreenPlayer.value && currentPlayback.value == null) {
            fullscreenPlayer.value = false
        }
    }

    // The key is a Boolean, so the producer reruns only when the route enters or leaves FOOTBALL.
    // On entering, the repository is obtained on IO. On leaving, the held value is left unchanged.
    // The initial value is the repository only if it already exists.
    val footballRepository = produceState<FootballRepository?>(
        initialValue = container.footballRepositoryIfInitialized(),
        key1 = current == AppRoute.FOOTBALL
    ) {
        if (current == AppRoute.FOOTBALL) {
            value = withContext(Dispatchers.IO) { container.footballRepository }
        }
    }

    // The fully qualified name calls the top-level navigate function rather than this lambda. The
    // lambda captures the route and holders of the current composition.
    val navigate: (AppRoute) -> Unit = { target ->
        br.com.torrevia.iptv.navigate(
            current,
            container,
            activePlayerManager,
            searchActive,
            footballResetCounter,
            currentPlayback,
            fullscreenPlayer,
            detail,
            routeName,
            target
        )
    }

    // Restarts whenever the route or the playback key changes. The first heartbeat goes out after
    // 1.5 seconds, then one every 15 seconds. The player flags are read on each tick from the
    // manager captured when the effect started.
    LaunchedEffect(current, currentPlayback.value?.key) {
        delay(1_500)
        while (true) {
            container.sessionRepository.heartbeat(
                current.name.lowercase(),
                currentPlayback.value?.type.orEmpty(),
                currentPlayback.value?.title.orEmpty(),
                when {
                    // Checked in priority order. A recovering player reports "recovering" even if
                    // it is also buffering. A target that exists while the player is not playing
                    // reports "paused".
                    activePlayerManager?.recovering?.value == true -> "recovering"
                    activePlayerManager?.buffering?.value == true -> "buffering"
                    activePlayerManager?.player?.isPlaying == true -> "playing"
                    currentPlayback.value != null -> "paused"
                    else -> "idle"
                }
            )
            delay(15_000)
        }
    }

    // The VOD player reports a target through this handler. finishVodAndReturnToDetails then runs
    // in the shell's coroutine scope, so leaving this composition cancels it.
    val onPlayback: (PlaybackTarget) -> Unit = { target ->
        coroutineScope.launch { finishVodAndReturnToDetails(current, container, target, navigate, fullscreenPlayer) }
    }

    // On HOME with no fullscreen player the handler is disabled, so back falls through to the
    // system.
    BackHandler(enabled = fullscreenPlayer.value || current != AppRoute.HOME) {
        handleBack(
            current,
            activePlayerManager,
            navigate,
            fullscreenPlayer,
            currentPlayback,
            container,
            vodReturnFocus,
            liveReturnFocus
        )
    }

    // The fullscreen branch replaces the whole shell. The early return skips the background, the
    // navigation and the PIN dialog while the player is open.
    if (fullscreenPlayer.value) {
        // Live targets use the live player, which closes through closePlayer. Every other type
        // uses the VOD player, which closes through exitPlayer.
        if (currentPlayback.value?.type == "live") {
            LiveFullscreenPlayer(
                container.catalogRepository,
                state.provisioning,
                container.playerManager,
                container.screenState,
                container.adultAccessManager
            ) {
                closePlayer(current, container, currentPlayback, fullscreenPlayer, liveReturnFocus)
            }
        } else {
            val playbackTarget = currentPlayback.value
            // A null target draws nothing here. The effect keyed on the playback target then
            // closes fullscreen.
            if (playbackTarget != null) {
                VodFullscreenPlayer(
                    container.catalogRepository,
                    state.provisioning,
                    container.playerManager,
                    playbackTarget,
                    { exitPlayer(container, current, fullscreenPlayer, vodReturnFocus) },
                    onPlayback
                )
            }
        }
        return
    }

    // Each handler starts its own coroutine in the shell scope and returns at once.
    val onCatalogItem: (CatalogItemEntity) -> Unit = { item ->
        coroutineScope.openCatalogItem(item, container, current, navigate, detail)
    }
    // A banner that needs the PIN can be parked in pendingBannerForPin by the opening functions,
    // which receive that holder.
    val onBannerOpen: (Banner) -> Unit = { banner ->
        coroutineScope.openBannerInfo(banner, container, current, navigate, detail, pendingBannerForPin)
    }
    val onBannerPlay: (Banner) -> Unit = { banner ->
        coroutineScope.launch { openBannerItem(banner, container, state, onBannerOpen, pendingBannerForPin, fullscreenPlayer) }
    }

    // F1Screen sets this through onBackgroundUrl. It stays blank until then, and the background
    // falls back to the other URLs below.
    val f1Background = rememberSaveable { createF1Background() }

    // Each route uses its own appearance URL and falls back to bgHomeUrl when that URL is blank.
    // For example, a blank bgMoviesUrl gives MOVIES the home background. F1 tries its own
    // background first, then football, then home.
    val screenBackground = when (current) {
        AppRoute.F1 -> f1Background.value.ifBlank {
            state.appearance.bgFootballUrl.ifBlank { state.appearance.bgHomeUrl }
        }
        AppRoute.HOME -> state.appearance.bgHomeUrl
        AppRoute.LIVE -> state.appearance.bgTvUrl.ifBlank { state.appearance.bgHomeUrl }
        AppRoute.MOVIES -> state.appearance.bgMoviesUrl.ifBlank { state.appearance.bgHomeUrl }
        AppRoute.SERIES -> state.appearance.bgSeriesUrl.ifBlank { state.appearance.bgHomeUrl }
        AppRoute.KIDS -> state.appearance.bgHomeUrl
        AppRoute.ANIME -> state.appearance.bgHomeUrl
        AppRoute.FOOTBALL -> state.appearance.bgFootballUrl.ifBlank { state.appearance.bgHomeUrl }
        AppRoute.SEARCH -> state.appearance.bgSearchUrl.ifBlank { state.appearance.bgHomeUrl }
        AppRoute.FAVORITES, AppRoute.HISTORY, AppRoute.ACCOUNT -> state.appearance.bgHomeUrl
    }

    // The application context is passed so the prefetch does not hold on to the activity's
    // context.
    val appContext = LocalContext.current.applicationContext
    // Reruns when the state hash or the featured items change, after a 3 second delay. A rerun
    // cancels a pending prefetch that has not started yet. The list is passed as built, blank URLs
    // and duplicates included.
    LaunchedEffect(state.stateHash, state.homeFeatured) {
        delay(3_000)
        PortalAssetStore.prefetchCurrent(
            appContext,
            buildList {
                add(state.appearance.logoUrl)
                add(state.appearance.tileTvUrl)
                add(state.appearance.tileMoviesUrl)
                add(state.appearance.tileSeriesUrl)
                add(state.appearance.bgHomeUrl)
                add(state.appearance.bgTvUrl)
                add(state.appearance.bgFootballUrl)
                add(state.appearance.bgMoviesUrl)
                add(state.appearance.bgSeriesUrl)
                add(state.appearance.bgSearchUrl)
                add(state.appearance.homePromoBannerUrl)
                state.banners.forEach { banner ->
                    add(banner.imageUrl)
                    add(banner.logoUrl)
                }
                (state.homeFeatured.movies + state.homeFeatured.series + state.homeFeatured.platforms).forEach { item ->
                    add(item.backdrop)
                    add(item.poster)
                }
            }
        )
    }

    // The background URL chosen above wraps all route content.
    ScreenBackground(screenBackground) {
        AppShellContent(
            current,
            state,
            navigate,
            focusRequesters,
            expandFocusRequesters,
            routeSaveableStateHolder,
            searchActive,
            container,
            onBannerPlay,
            onBannerOpen,
            onCatalogItem,
            fullscreenPlayer,
            onPlayerLookup,
            detail,
            vodReturnFocus,
            coroutineScope,
            f1Background,
            routeName,
            liveReturnFocus,
            footballRepository,
            footballResetCounter
        )
    }

    // Adult banners wait here for the PIN before they are played.
    pendingBannerForPin.value?.let { banner ->
        AdultPinDialog(
            container.adultAccessManager,
            { pendingBannerForPin.value = null },
            {
                // The pending banner is cleared first so the dialog leaves composition. The banner
                // then goes through the same play path as a direct play.
                pendingBannerForPin.value = null
                onBannerPlay(banner)
            }
        )
    }
}

// State holders and handlers of the app shell: route changes, player closing,
// catalog and banner opening, and the shell layout with the top navigation.

internal fun createRouteName(container: AppContainer): MutableState<String> =
    mutableStateOf(container.screenState.lastRoute.name)

/**
 * Read and write helpers for the holders the create* functions make. Each one only reads or
 * assigns .value or .intValue.
 */
private fun routeName(state: MutableState<String>): String = state.value

/**
 * The fullscreen-player flag starts closed.
 */
internal fun createPlayerOpen(): MutableState<Boolean> = mutableStateOf(false)

private fun isPlayerOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setPlayerOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Bumping this counter tells HOME to restore its focus after the player closes.
 */
internal fun createNavCounter(): MutableIntState = mutableIntStateOf(0)

private fun navCount(state: MutableIntState): Int = state.intValue

/**
 * Holds the name of the route to return to when a detail view closes, or null when there is none.
 */
internal fun createNullableText(): MutableState<String?> = mutableStateOf(null)

private fun pendingTarget(state: MutableState<String?>): String? = state.value

internal fun createSearchActive(): MutableState<Boolean> = mutableStateOf(false)

private fun isSearchActive(state: MutableState<Boolean>): Boolean = state.value

private fun setSearchActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

/**
 * Bumping this counter restarts the football screen through key() in AppShellScreen.
 */
internal fun createFootballCounter(): MutableIntState = mutableIntStateOf(0)

private fun footballCount(state: MutableIntState): Int = state.intValue

/**
 * Bumping this counter tells LIVE to move focus back to the playing channel.
 */
internal fun createLiveCounter(): MutableIntState = mutableIntStateOf(0)

private fun liveCount(state: MutableIntState): Int = state.intValue

private fun pendingBanner(state: MutableState<Banner?>): Banner? = state.value

/**
 * Reads container.playerManager directly, unlike playerManagerIfInitialized.
 */
internal fun playerManagerOf(container: AppContainer): PlayerManager = container.playerManager

private fun currentTarget(state: State<PlaybackTarget?>): PlaybackTarget? = state.value

private fun setRouteName(state: MutableState<String>, name: String) {
    state.value = name
}

private fun setPendingTarget(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setNavCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setFootballCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setLiveCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Applies a route change in a fixed order: close search, clear any selection left behind, reset
 * football, stop live playback, drop the pending detail return, then store the route. screen is
 * the route being left and target is the one being opened.
 */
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
    // Every navigation closes search. The top nav is drawn only while search is inactive, so this
    // brings it back.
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
        setFootballCounter(footballResetCounter, footballCount(footballResetCounter) + 1)
    }
    // Live playback stops on any move to a route other than LIVE, even when the move does not
    // start on LIVE. Example: LIVE to HOME while a channel plays stores the channel's category and
    // key for LIVE, stops the player and closes fullscreen.
    if (currentTarget(playbackTarget)?.type == "live" && target != AppRoute.LIVE) {
        // The safe call in the condition above already proved a target exists, so the non-null
        // assertion holds.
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
    // MOVIES and SERIES keep the pending return route because their onDetailClosed reads it. Every
    // other target clears it.
    if (target != AppRoute.MOVIES && target != AppRoute.SERIES) {
        setPendingTarget(pendingDetailTarget, null)
    }
    // Both holders are updated. lastRoute is what createRouteName starts from when the shell's
    // holders are next created.
    setRouteName(routeName, target.name)
    container.screenState.lastRoute = target
}

/**
 * Handles back. With the player open it closes the player and signals the route underneath to
 * restore focus. With the player closed it goes HOME. The BackHandler is disabled on HOME without
 * a player, so that branch runs only from other routes.
 */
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
    if (isPlayerOpen(playerOpen)) {
        // A live channel on LIVE keeps playing after fullscreen closes. Only its category and key
        // are stored, so the list can show it. Any other case stops the player.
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
        // HOME is told through navCounter to restore its focus. LIVE is told through
        // liveResetCounter to focus the playing channel.
        if (screen == AppRoute.HOME) {
            setNavCounter(navCounter, navCount(navCounter) + 1)
        }
        if (currentTarget(playbackTarget)?.type == "live" && screen == AppRoute.LIVE) {
            setLiveCounter(liveResetCounter, liveCount(liveResetCounter) + 1)
        }
    } else {
        setScreen(AppRoute.HOME)
    }
}

/**
 * Close handler of the live fullscreen player. On LIVE, playback continues in the screen. On any
 * other route, such as FOOTBALL, the player is stopped.
 */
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
        // Uses container.playerManager directly. That manager is already in use, because the live
        // fullscreen player is handed the same one.
        container.playerManager.stop()
    }
    setPlayerOpen(playerOpen, false)
    // The live counter is bumped only when a live target is current, so LIVE re-focuses the
    // channel that was playing.
    if (screen == AppRoute.LIVE) {
        if (currentTarget(playbackTarget)?.type == "live") {
            setLiveCounter(liveResetCounter, liveCount(liveResetCounter) + 1)
        }
    }
}

/**
 * Close handler of the VOD fullscreen player. It always stops playback, and on HOME it bumps the
 * home focus counter.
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

/**
 * Runs the suspending showCatalogItem in this scope and returns without waiting for it.
 */
internal fun CoroutineScope.openCatalogItem(
    item: CatalogItemEntity,
    container: AppContainer,
    screen: AppRoute,
    setScreen: (AppRoute) -> Unit,
    pendingDetailTarget: MutableState<String?>,
) {
    launch {
        showCatalogItem(item, container, screen, setScreen, pendingDetailTarget)
    }
}

/**
 * A null banner just opens MOVIES. Otherwise the suspending openBannerInfo overload runs, and it
 * takes pendingBanner before pendingDetailTarget.
 */
internal fun CoroutineScope.openBannerInfo(
    target: Banner?,
    container: AppContainer,
    screen: AppRoute,
    setScreen: (AppRoute) -> Unit,
    pendingDetailTarget: MutableState<String?>,
    pendingBanner: MutableState<Banner?>,
) {
    if (target == null) {
        setScreen(AppRoute.MOVIES)
    } else {
        launch {
            openBannerInfo(target, container, screen, setScreen, pendingBanner, pendingDetailTarget)
        }
    }
}

/**
 * Starts blank, so the F1 background uses the fallbacks until F1Screen reports a URL.
 */
internal fun createF1Background(): MutableState<String> = mutableStateOf("")

private fun f1BackgroundUrl(state: MutableState<String>): String = state.value

/**
 * Lays out the top navigation above the current route's screen. The top nav is left out while
 * searchActive is true.
 */
@Composable
internal fun BoxScope.AppShellContent(
    screen: AppRoute,
    startupState: ClientState,
    setScreen: (AppRoute) -> Unit,
    topNavRequesters: Map<AppRoute, FocusRequester>,
    contentRequesters: Map<AppRoute, FocusRequester>,
    saveableStateHolder: SaveableStateHolder,
    searchActive: MutableState<Boolean>,
    container: AppContainer,
    onBannerPlay: (Banner) -> Unit,
    onBannerOpen: (Banner) -> Unit,
    onCatalogItem: (CatalogItemEntity) -> Unit,
    playerOpen: MutableState<Boolean>,
    playerManagerProvider: () -> PlayerManager,
    pendingDetailTarget: MutableState<String?>,
    navCounter: MutableIntState,
    scope: CoroutineScope,
    f1Background: MutableState<String>,
    routeName: MutableState<String>,
    liveResetCounter: MutableIntState,
    footballRepository: State<FootballRepository?>,
    footballResetCounter: MutableIntState,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        if (!isSearchActive(searchActive)) {
            // A trial end is assumed to start with "YYYY-MM-DD" and have the time at characters 12
            // to 16. That becomes "DD/MM hh:mm". If the first ten characters do not split into
            // three parts, the text is "Teste até " followed by nothing.
            val expiry = if (startupState.isTrial) {
                val trialExpiresAt = startupState.trialExpiresAt
                // Shows the trial end as day/month hour:minute.
                val parts = trialExpiresAt.take(10).split("-")
                val formatted = if (parts.size == 3) {
                    parts[2] + "/" + parts[1] + " " + trialExpiresAt.drop(11).take(5)
                } else {
                    ""
                }
                "Teste até $formatted"
            } else {
                // Paid accounts show expiresAt exactly as received.
                startupState.expiresAt
            }
            // Keyed on setScreen, so a new navigate lambda from AppShell also gives a new account
            // handler.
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
        // Each route gets its own saveable state, keyed by its name. A screen's rememberSaveable
        // values are restored when the user returns to that route.
        saveableStateHolder.SaveableStateProvider(screen.name) {
            AppShellScreen(
                screen,
                startupState,
                container,
                topNavRequesters,
                contentRequesters,
                setScreen,
                searchActive,
                onBannerPlay,
                onBannerOpen,
                onCatalogItem,
                playerOpen,
                playerManagerProvider,
                pendingDetailTarget,
                navCounter,
                scope,
                f1Background,
                liveResetCounter,
                footballRepository,
                footballResetCounter,
            )
        }
    }
}

private fun openAccount(setScreen: (AppRoute) -> Unit) {
    setScreen(AppRoute.ACCOUNT)
}

private fun openMovies(onOpenRoute: (AppRoute) -> Unit) {
    onOpenRoute(AppRoute.MOVIES)
}

/**
 * Opens SERIES on a given category from its first row. It sets the selected and focused category,
 * clears the item selection, detail and focus, and zeroes the scroll, row and column positions.
 * Navigation comes last, so the screen composes with the reset state.
 */
private fun selectSeriesCategory(
    container: AppContainer,
    onOpenRoute: (AppRoute) -> Unit,
    categoryId: String
) {
    container.screenState.selectedCategory[AppRoute.SERIES] = categoryId
    container.screenState.focusedCategory[AppRoute.SERIES] = categoryId
    container.screenState.selectedItem.remove(AppRoute.SERIES)
    container.screenState.selectedCatalogItem.remove(AppRoute.SERIES)
    container.screenState.detailItemKey.remove(AppRoute.SERIES)
    container.screenState.focusedItem.remove(AppRoute.SERIES)
    container.screenState.scrollIndex[AppRoute.SERIES] = 0
    container.screenState.scrollOffset[AppRoute.SERIES] = 0
    container.screenState.rowIndex[AppRoute.SERIES] = 0
    container.screenState.columnIndex[AppRoute.SERIES] = 0
    onOpenRoute(AppRoute.SERIES)
}

/**
 * Resumes a saved progress row. A blank stream URL from StreamUrlFactory means nothing plays and
 * the player is not shown. Season and episode numbers are stored as text. "3" becomes 3, and text
 * that is not a number becomes 0. Playback starts at positionMs.
 */
private fun playSavedProgress(
    state: ClientState,
    container: AppContainer,
    isPlayerVisible: MutableState<Boolean>,
    row: WatchProgressEntity
) {
    val streamUrl = StreamUrlFactory.forProgress(
        state.provisioning,
        row.contentType,
        row.contentId,
        row.containerExt
    )
    if (streamUrl.isNotBlank()) {
        container.playerManager.playVod(
            PlaybackTarget(
                key = row.contentKey,
                title = row.title,
                url = streamUrl,
                type = row.contentType,
                poster = row.poster,
                contentId = row.contentId,
                categoryId = row.categoryId,
                containerExt = row.containerExt,
                seriesId = row.seriesId,
                seriesTitle = row.seriesTitle,
                seasonNumber = row.seasonNumber.toIntOrNull() ?: 0,
                episodeNumber = row.episodeNumber.toIntOrNull() ?: 0,
                isAdult = row.isAdult
            ),
            row.positionMs
        )
        // The fullscreen flag is set only after playVod has been given the target, so the VOD
        // branch has a current target to draw.
        isPlayerVisible.value = true
    }
}

private fun showPlayer(isPlayerVisible: MutableState<Boolean>) {
    isPlayerVisible.value = true
}

private fun setOverlayVisible(overlayVisible: MutableState<Boolean>, visible: Boolean) {
    overlayVisible.value = visible
}

/**
 * Called when a MOVIES or SERIES detail view closes. It reads the pending route, clears it, and
 * opens that route. With nothing pending it does nothing. The stored text must be an AppRoute
 * name, because valueOf throws for any other.
 */
private fun returnToPendingRoute(
    pendingRouteName: MutableState<String?>,
    onOpenRoute: (AppRoute) -> Unit,
    homeReturnCount: MutableIntState
) {
    val routeName = pendingRouteName.value
    if (routeName != null) {
        pendingRouteName.value = null
        // Going back to HOME also bumps the home counter.
        if (routeName == "HOME") {
            // HOME gets its focus-restore signal before it is opened again.
            homeReturnCount.intValue = homeReturnCount.intValue + 1
        }
        onOpenRoute(AppRoute.valueOf(routeName))
    }
}

// Intentionally does nothing.
private fun ignoreClick() {
}

private fun setTextValue(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Opens a channel chosen on the F1 screen. openLiveChannel runs in the given scope and receives
 * the route opener.
 */
private fun startChannelPlayback(
    scope: CoroutineScope,
    container: AppContainer,
    onOpenRoute: (AppRoute) -> Unit,
    channel: CatalogItemEntity
) {
    scope.launch {
        openLiveChannel(container, channel, onOpenRoute)
    }
}

/**
 * Items of type "series" open SERIES and every other type opens MOVIES. The item's category and
 * key are stored as that route's selection. The current route is kept as the pending return for
 * when the detail closes.
 */
private fun openCatalogItem(
    container: AppContainer,
    selectedRoute: AppRoute,
    onOpenRoute: (AppRoute) -> Unit,
    pendingRouteName: MutableState<String?>,
    item: CatalogItemEntity
) {
    val targetRoute = if (item.type == "series") AppRoute.SERIES else AppRoute.MOVIES
    container.screenState.selectedCategory[targetRoute] = item.categoryId
    container.screenState.selectedItem[targetRoute] = item.key
    pendingRouteName.value = selectedRoute.name
    onOpenRoute(targetRoute)
}

/**
 * Sets the route name directly without going through navigate. No selection is cleared, no player
 * is stopped, and lastRoute is left unchanged.
 */
private fun goHome(currentRouteName: MutableState<String>) {
    currentRouteName.value = "HOME"
}

// Locks adult content and stops playback if an adult item is currently playing.
private fun lockAdultContent(container: AppContainer) {
    container.adultAccessManager.lock()
    val manager = container.playerManagerIfInitialized()
    if (manager?.current?.value?.isAdult == true) {
        manager.stop()
    }
}

/**
 * Delegates logout to the session repository.
 */
private fun logout(container: AppContainer) {
    container.sessionRepository.logout()
}

private fun dismissBanner(selectedBanner: MutableState<Banner?>) {
    selectedBanner.value = null
}

/**
 * Clears the selected banner before opening it.
 */
private fun openBanner(
    onOpenBanner: (Banner) -> Unit,
    banner: Banner,
    selectedBanner: MutableState<Banner?>
) {
    selectedBanner.value = null
    onOpenBanner(banner)
}

/**
 * Maps a banner to a catalog type. Both fields are trimmed and lowercased first. The checks run in
 * order live, series, movie. A section such as "tv séries" therefore gives "live". Examples:
 * contentType "Film" gives "movie". An empty contentType with section "Séries" gives "series".
 * Anything unmatched returns the normalized contentType, which may be empty.
 */
internal fun bannerCatalogType(banner: Banner): String {
    val contentType = banner.contentType.trim().lowercase()
    val section = banner.contentSection.trim().lowercase()
    return when {
        contentType == "live" || contentType == "channel" ||
            section.contains("live") ||
            section.contains("tv") -> "live"
        contentType == "series" || contentType == "serie" ||
            section.contains("series") ||
            section.contains("série") -> "series"
        contentType == "movie" || contentType == "vod" || contentType == "film" ||
            section.contains("movie") ||
            section.contains("film") -> "movie"
        else -> contentType
    }
}

/**
 * The screen of the current route. Every screen draws over the shell's background, opens the
 * fullscreen player through playerOpen, and takes its entry focus from contentRequesters.
 */
@Composable
private fun AppShellScreen(
    screen: AppRoute,
    state: ClientState,
    container: AppContainer,
    topNavRequesters: Map<AppRoute, FocusRequester>,
    contentRequesters: Map<AppRoute, FocusRequester>,
    setScreen: (AppRoute) -> Unit,
    detailVisible: MutableState<Boolean>,
    onBannerPlay: (Banner) -> Unit,
    onBannerOpen: (Banner) -> Unit,
    onCatalogItem: (CatalogItemEntity) -> Unit,
    playerOpen: MutableState<Boolean>,
    playerManagerProvider: () -> PlayerManager,
    pendingDetailTarget: MutableState<String?>,
    navCounter: MutableIntState,
    scope: CoroutineScope,
    f1Background: MutableState<String>,
    liveResetCounter: MutableIntState,
    footballRepository: State<FootballRepository?>,
    footballResetCounter: MutableIntState,
) {
    val catalog = container.catalogRepository
    // Both maps are built from AppRoute.entries, so these lookups find a requester for every
    // route.
    val topNav = topNavRequesters[screen]
    val entry = contentRequesters[screen]
    val openPlayer = { showPlayer(playerOpen) }
    // AppShellContent passes its searchActive holder as detailVisible. A detail view that reports
    // itself visible therefore also hides the top navigation.
    val onDetailVisibilityChanged: (Boolean) -> Unit = { detailVisible.value = it }
    // Shared by MOVIES and SERIES. Closing their detail view returns to the route stored in
    // pendingDetailTarget.
    val onDetailClosed = { returnToPendingRoute(pendingDetailTarget, setScreen, navCounter) }
    when (screen) {
        // HOME re-focuses whenever navCounter changes, for example after the VOD player closes on
        // HOME.
        AppRoute.HOME -> HomeScreen(
            state.banners, state.appearance, state.homeFeatured, state.provisioning, catalog,
            onOpenMovies = { openMovies(setScreen) },
            onOpenSeriesCategory = { selectSeriesCategory(container, setScreen, it) },
            onPlayBanner = onBannerPlay,
            onOpenBannerInfo = onBannerOpen,
            onOpenCatalogItem = onCatalogItem,
            onResume = { row -> playSavedProgress(state, container, playerOpen, row) },
            topNavRequester = topNav,
            contentEntryRequester = entry,
            restoreFocusSignal = navCounter.intValue,
        )
        // LIVE gets container.playerManager itself. This matches AppShell, which treats LIVE as a
        // route that always has a player.
        AppRoute.LIVE -> LiveScreen(
            catalog, state.provisioning, container.playerManager, container.screenState, container.adultAccessManager, "",
            topNavRequester = topNav,
            contentEntryRequester = entry,
            restorePlayingFocusSignal = liveResetCounter.intValue,
            onOpenFullscreen = openPlayer,
        )
        AppRoute.MOVIES -> MoviesScreen(
            catalog, container.screenState, state.provisioning, playerManagerProvider, container.adultAccessManager, "",
            topNavRequester = topNav,
            contentEntryRequester = entry,
            onDetailVisibilityChanged = onDetailVisibilityChanged,
            onDetailClosed = onDetailClosed,
            onOpenPlayer = openPlayer,
        )
        AppRoute.SERIES -> SeriesScreen(
            catalog, container.screenState, state.provisioning, playerManagerProvider, container.adultAccessManager, "",
            topNavRequester = topNav,
            contentEntryRequester = entry,
            onDetailVisibilityChanged = onDetailVisibilityChanged,
            onDetailClosed = onDetailClosed,
            onOpenPlayer = openPlayer,
        )
        // KIDS and ANIME share one screen, which receives the route to tell them apart. No
        // onDetailClosed is passed, so closing a detail here does not use the pending return
        // route.
        AppRoute.KIDS, AppRoute.ANIME -> KidsAnimeScreen(
            screen, catalog, container.screenState, state.provisioning, playerManagerProvider, container.adultAccessManager, "",
            topNavRequester = topNav,
            contentEntryRequester = entry,
            onDetailVisibilityChanged = onDetailVisibilityChanged,
            onOpenPlayer = openPlayer,
        )
        // Choosing football again bumps the counter, which starts the screen afresh.
        AppRoute.FOOTBALL -> key(footballResetCounter.intValue) {
            // The repository comes from AppShell's produceState and is null until the IO lookup
            // finishes.
            val repository = footballRepository.value
            if (repository == null) {
                // While the repository is loading, a focusable box holds the entry requester, so
                // the content area still has a focus target.
                TvFocusableBox(onClick = {}, requester = entry, content = ComposableSingletonsMainActivityKt.lambda_1267390992)
            } else {
                FootballScreen(repository, state.provisioning, container.playerManager, "", openPlayer, topNav, entry)
            }
        }
        // F1Screen needs a requester that is not null. The remembered fallback is used only if the
        // map has no entry. Chosen channels start live playback through startChannelPlayback.
        AppRoute.F1 -> F1Screen(
            container.f1Repository, catalog, entry ?: remember { FocusRequester() }, topNav,
            onOpenItem = { channel -> startChannelPlayback(scope, container, setScreen, channel) },
            onBackgroundUrl = { f1Background.value = it },
        )
        // SEARCH and FAVORITES open items through the shell's onCatalogItem, the same path HOME
        // uses.
        AppRoute.SEARCH -> SearchScreen(catalog, container.screenState, topNav, entry, onCatalogItem)
        AppRoute.FAVORITES -> FavoritesScreen(catalog, container.screenState, topNav, entry, onCatalogItem)
        AppRoute.HISTORY -> HistoryScreen(catalog, state.provisioning, container.screenState, playerManagerProvider, topNav, entry, openPlayer)
        // The normal account screen, without requiresRenewal. Expired adult access locks the
        // content and stops an adult item if one is playing.
        AppRoute.ACCOUNT -> AccountScreen(
            container.accountRepository, "", container.adultAccessManager,
            onLogout = { logout(container) },
            onAdultAccessExpired = { lockAdultContent(container) },
            onRenewSubscription = { container.sessionRepository.refresh() },
            topNavRequester = topNav,
            contentEntryRequester = entry,
        )
    }
}
