package br.com.torrevia.iptv

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import br.com.torrevia.iptv.core.assets.PortalAssetStore
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.provisioning.SessionUiState
import br.com.torrevia.iptv.core.telemetry.Telemetry
import br.com.torrevia.iptv.core.update.AppUpdateUiState
import br.com.torrevia.iptv.data.football.FootballRepository
import br.com.torrevia.iptv.feature.live.LiveFullscreenPlayer
import br.com.torrevia.iptv.feature.player.VodFullscreenPlayer
import br.com.torrevia.iptv.ui.components.AdultPinDialog
import br.com.torrevia.iptv.ui.components.ScreenBackground
import br.com.torrevia.iptv.ui.components.StartupBannerHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

@Composable
private fun AppShell(container: AppContainer, ready: SessionUiState.Ready) {
    val state = ready.state
    val autoUpdateState = container.appUpdateManager.uiState.collectAsState()
    // The banner host is told whether an app update is in any state other than Idle.
    StartupBannerHost(
        container.sessionRepository,
        ready.offline,
        autoUpdateState.value !is AppUpdateUiState.Idle
    )

    // These holders are saved, so the route, detail and focus survive recreation.
    // pendingBannerForPin is only remembered, so an open PIN dialog is lost on recreation.
    val routeName = rememberSaveable { createRouteNameState(container) }
    val fullscreenPlayer = rememberSaveable { createFullscreenPlayerState() }
    val vodReturnFocus = rememberSaveable { createVodReturnFocusState() }
    val detail = rememberSaveable { createDetailState() }
    val routeDetail = rememberSaveable { createRouteDetailState() }
    val routeFocusIndex = rememberSaveable { createRouteFocusIndexState() }
    val liveReturnFocus = rememberSaveable { createLiveReturnFocusState() }
    val pendingBannerForPin = remember { mutableStateOf<Banner?>(null) }

    // The route is saved by its enum name; an unknown name falls back to HOME.
    val current = runCatching { AppRoute.valueOf(routeName.value) }.getOrDefault(AppRoute.HOME)
    // One requester per route, created once and kept for the life of the shell.
    val focusRequesters = remember { AppRoute.entries.associateWith { FocusRequester() } }
    val expandFocusRequesters = remember { AppRoute.entries.associateWith { FocusRequester() } }
    val routeSaveableStateHolder = rememberSaveableStateHolder()
    val coroutineScope = rememberCoroutineScope()
    val onPlayerLookup = remember(container) { { container.playerManager } }
    // Live, football and the fullscreen player need a player; elsewhere it is only used if already created.
    val activePlayerManager = if (current == AppRoute.LIVE || current == AppRoute.FOOTBALL || fullscreenPlayer.value) {
        container.playerManager
    } else {
        container.playerManagerIfInitialized()
    }
    // When there is no player manager, this null flow keeps collectAsState supplied, so
    // currentPlayback reads as null.
    val fallbackPlaybackFlow = remember { MutableStateFlow<PlaybackTarget?>(null) }
    val currentPlayback = (activePlayerManager?.current ?: fallbackPlaybackFlow).collectAsState()

    LaunchedEffect(current) {
        Telemetry.setScreen(current.name.lowercase())
    }
    // Runs once per composition of the shell. The repository is obtained on IO, so its creation
    // stays off the main thread, and prewarm starts 2.5 s after the shell appears.
    LaunchedEffect(Unit) {
        delay(2_500)
        withContext(Dispatchers.IO) { container.footballRepository }.prewarm()
    }

    // Keyed on the playback key and type, so it runs whenever the target changes. If playback ends
    // while fullscreen is open, fullscreen is closed, since the VOD branch draws nothing for a
    // null target.
    LaunchedEffect(currentPlayback.value?.key, currentPlayback.value?.type) {
        if (fullscreenPlayer.value && currentPlayback.value == null) {
            fullscreenPlayer.value = false
        }
    }

    // The key is a Boolean, so the producer only reruns when entering or leaving FOOTBALL. It
    // starts from an existing instance if one was created, such as by the prewarm above.
    val footballRepository = produceState<FootballRepository?>(
        initialValue = container.footballRepositoryIfInitialized(),
        key1 = current == AppRoute.FOOTBALL
    ) {
        if (current == AppRoute.FOOTBALL) {
            value = withContext(Dispatchers.IO) { container.footballRepository }
        }
    }

    val navigate: (AppRoute) -> Unit = { target ->
        navigateTo(
            current,
            container,
            activePlayerManager,
            routeDetail,
            routeFocusIndex,
            currentPlayback,
            fullscreenPlayer,
            detail,
            routeName,
            target
        )
    }

    // The loop restarts on every route or playback change, and the 1.5 s delay absorbs rapid
    // switches. After that, a heartbeat is sent every 15 s until the next change or until the
    // shell leaves composition.
    LaunchedEffect(current, currentPlayback.value?.key) {
        delay(1_500)
        while (true) {
            container.sessionRepository.heartbeat(
                current.name.lowercase(),
                currentPlayback.value?.type.orEmpty(),
                currentPlayback.value?.title.orEmpty(),
                when {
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

    val onPlayback: (PlaybackTarget) -> Unit = { target ->
        startPlayback(coroutineScope, current, container, navigate, fullscreenPlayer, target)
    }

    // On HOME with no fullscreen player, back is not intercepted and goes to the system.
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

    if (fullscreenPlayer.value) {
        // Only "live" targets use the live player. Every other type uses the VOD player with the
        // current target.
        if (currentPlayback.value?.type == "live") {
            LiveFullscreenPlayer(
                container.catalogRepository,
                state.provisioning,
                container.playerManager,
                container.screenState,
                container.adultAccessManager
            ) {
                closeLivePlayer(current, container, currentPlayback, fullscreenPlayer, liveReturnFocus)
            }
        } else {
            val playbackTarget = currentPlayback.value
            if (playbackTarget != null) {
                VodFullscreenPlayer(
                    container.catalogRepository,
                    state.provisioning,
                    container.playerManager,
                    playbackTarget,
                    { closeVodPlayer(container, current, fullscreenPlayer, vodReturnFocus) },
                    onPlayback
                )
            }
        }
        // While fullscreen, the player replaces the whole shell. The background, route content,
        // asset prefetch and PIN dialog below are not composed until fullscreenPlayer is false
        // again.
        return
    }

    val onCatalogItem: (CatalogItemEntity) -> Unit = { item ->
        openCatalogItem(coroutineScope, container, current, navigate, detail, item)
    }
    val onBannerOpen: (Banner) -> Unit = { banner ->
        openBanner(navigate, coroutineScope, container, current, pendingBannerForPin, detail, banner)
    }
    val onBannerPlay: (Banner) -> Unit = { banner ->
        playBanner(navigate, coroutineScope, container, state, onBannerOpen, pendingBannerForPin, fullscreenPlayer, banner)
    }

    val f1Background = rememberSaveable { createF1BackgroundState() }

    val screenBackground = when (current) {
        // F1 uses the saved F1 background first, then the football background, then the home
        // background.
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

    val appContext = LocalContext.current.applicationContext
    // Restarts when the portal state hash or the featured items change, and prefetches 3 s later.
    // Blank URLs are passed along unchanged.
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

    ScreenBackground(screenBackground) {
        AppShellContent(
            current,
            state,
            navigate,
            focusRequesters,
            expandFocusRequesters,
            routeSaveableStateHolder,
            routeDetail,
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
            routeFocusIndex
        )
    }

    // Adult banners wait here for the PIN before they are played.
    pendingBannerForPin.value?.let { banner ->
        AdultPinDialog(
            container.adultAccessManager,
            { pendingBannerForPin.value = null },
            {
                // Cleared before replaying, so this dialog closes. onBannerPlay receives the same
                // holder and may set it again.
                pendingBannerForPin.value = null
                onBannerPlay(banner)
            }
        )
    }
}
