/*
 * Runs fullscreen live TV playback. It loads the selected category's channels from the catalog,
 * follows the manager's playback state, and listens to the shared ExoPlayer for playing,
 * buffering, ended and error changes. playChannel is the single path for starting a channel, and
 * switchChannel and the guide feed into it. Selection and focus are written to ScreenStateStore
 * under AppRoute.LIVE. A 5-second timer hides the overlay and controls unless new interaction
 * restarts it, and back presses unwind the guide and panels before leaving.
 */
package br.com.torrevia.iptv.feature.live

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun LiveFullscreenPlayer(
    screenState: ScreenStateStore,
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
    manager: PlayerManager,
    verticalMedia: Boolean,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current

    val playback by manager.playback.collectAsState()

    // The starting category comes from ScreenStateStore and falls back to an empty string when
    // none is stored.
    var selectedCategory by remember { mutableStateOf(screenState.selectedCategory[AppRoute.LIVE] ?: "") }
    var channels by remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    var epg by remember { mutableStateOf<List<EpgNow>>(emptyList()) }

    var searchVisible by remember { mutableStateOf(false) }

    var overlayVisible by remember { mutableStateOf(false) }
    var controlsVisible by remember { mutableStateOf(false) }
    var overlayPanel by remember { mutableStateOf(LiveOverlayPanel.NONE) }
    var channelGuideVisible by remember { mutableStateOf(false) }
    // Guide EPG caches keyed by String. They are cleared when the guide opens, when the playing
    // key changes while it is open, and when openChannelGuideAtPlayingChannel switches category.
    val guideEpg = remember { mutableStateMapOf<String, EpgNow>() }
    val guideEpgLoading = remember { mutableStateMapOf<String, Boolean>() }

    // Incremented on every interaction; the auto-hide effect compares it before and after its
    // delay.
    var interactionCount by remember { mutableIntStateOf(0) }
    var menuOpen by remember { mutableStateOf(false) }
    var favoritesOnly by remember { mutableStateOf(false) }
    var showPlayingInfo by remember { mutableStateOf(false) }
    // -1 means no focused row; it is reset on every category load.
    var focusedIndex by remember { mutableIntStateOf(-1) }
    var lastFocusAt by remember { mutableLongStateOf(0L) }
    var isFavorite by remember { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    val optionsFocus = remember { FocusRequester() }
    val liveMenuListState = remember { LazyListState() }

    LaunchedEffect(selectedCategory) {
        // Channels without a positive streamId are dropped. A new category clears focus and
        // reloads the EPG for the playing channel.
        channels = catalog.page("live", selectedCategory, 0, 1000).filter { it.streamId > 0 }
        focusedIndex = -1
        epg = playback?.epgChannelId?.takeIf { it.isNotBlank() }?.let { catalog.epgFor(it, 3) }.orEmpty()
    }

    // Reruns whenever the playing key changes, including to null, which empties epg.
    LaunchedEffect(playback?.key) {
        epg = playback?.epgChannelId?.takeIf { it.isNotBlank() }?.let { catalog.epgFor(it, 3) }.orEmpty()
    }
    // Re-queried per playing channel and false while nothing plays.
    LaunchedEffect(playback?.key) {
        isFavorite = playback?.let { catalog.isLiveFavorite(it.key) } ?: false
    }

    var isLoadingChannels by rememberSaveable { mutableStateOf(false) }
    var isPlaying by remember { mutableStateOf(false) }
    var isBuffering by remember { mutableStateOf(false) }
    var isEnded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var retryCount by remember { mutableIntStateOf(0) }
    // Null when nothing plays or when the playing key is not in the loaded list, for example after
    // browsing to another category.
    val currentChannel by remember {
        derivedStateOf { playback?.let { current -> channels.firstOrNull { it.key == current.key } } }
    }
    val exoPlayer: ExoPlayer = manager.player

    // Shows the overlay but hides the controls, and bumps the counter so the 5-second hide timer
    // restarts.
    fun interact() {
        controlsVisible = false
        overlayVisible = true
        interactionCount++
    }

    fun showLiveOptions() {
        // Has no effect unless the media is vertical.
        if (!verticalMedia) return
        overlayVisible = true
        interactionCount++
        scope.launch {
            // Wait one frame so the options row is composed before it takes focus.
            withFrameNanos { }
            // runCatching discards a failed focus request, e.g. if the options row is not
            // attached.
            runCatching { optionsFocus.requestFocus() }
        }
    }

    // Loads the playing channel's category before setting channelGuideVisible, so the guide opens
    // on a list that contains that channel with it selected and focused.
    fun openChannelGuideAtPlayingChannel() {
        val current = playback ?: return
        val categoryId = current.categoryId
        overlayPanel = LiveOverlayPanel.NONE
        controlsVisible = false
        overlayVisible = false
        scope.launch {
            // With a blank categoryId, the current list and guide caches are kept.
            if (categoryId.isNotBlank()) {
                selectedCategory = categoryId
                screenState.selectedCategory[AppRoute.LIVE] = categoryId
                channels = catalog.page("live", categoryId, 0, 1000).filter { it.streamId > 0 }
                guideEpg.clear()
                guideEpgLoading.clear()
            }
            screenState.selectedItem[AppRoute.LIVE] = current.key
            screenState.focusedItem[AppRoute.LIVE] = current.key
            channelGuideVisible = true
        }
    }

    fun playChannel(entity: CatalogItemEntity) {
        // Picking the channel that is already playing does not restart the stream; it only
        // refreshes stored selection and shows the controls.
        if (playback?.key == entity.key) {
            screenState.selectedItem[AppRoute.LIVE] = entity.key
            screenState.focusedItem[AppRoute.LIVE] = entity.key
            catalog.rememberLastLiveChannel(entity)
            controlsVisible = true
            return
        }
        // A blank URL aborts before any state is changed.
        val url = StreamUrlFactory.forItem(provisioning, entity).takeIf { it.isNotBlank() } ?: return
        // Inside the favorites category the list stays on favorites; otherwise selectedCategory
        // moves to the channel's category, which relaunches the channel-loading effect.
        val inFavorites = selectedCategory == "__live_favorites__"
        if (!inFavorites) selectedCategory = entity.categoryId
        screenState.selectedCategory[AppRoute.LIVE] = if (inFavorites) "__live_favorites__" else entity.categoryId
        screenState.selectedItem[AppRoute.LIVE] = entity.key
        catalog.rememberLastLiveChannel(entity)
        favoritesOnly = false
        controlsVisible = false
        overlayVisible = false
        manager.playLive(PlaybackTarget(entity.key, entity.title, url, "live", id = entity.id, categoryId = entity.categoryId, poster = entity.poster, containerExtension = entity.containerExt))
        showLiveOptions()
    }

    // If the playing key is not in the list, the start index is 0. With 5 channels and that
    // fallback, offset 1 picks (0+1) floorMod 5 = index 1.
    fun switchChannel(offset: Int) {
        if (channels.isEmpty()) return
        val current = playback?.key.orEmpty()
        val currentIndex = channels.indexOfFirst { it.key == current }.takeIf { it >= 0 } ?: 0
        playChannel(channels[(currentIndex + offset).floorMod(channels.size)])
    }

    // Defaults to currentChannel, so it does nothing while the playing channel is outside the
    // loaded list; isFavorite takes the repository's returned state.
    fun toggleFavorite(entity: CatalogItemEntity? = currentChannel) {
        entity ?: return
        isFavorite = catalog.toggleLiveFavorite(entity)
        interact()
    }

    // Keyed on the player instance, so the listener is re-registered if the manager's player
    // changes and is removed on dispose.
    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(value: Boolean) { isPlaying = value }
            override fun onPlaybackStateChanged(state: Int) {
                // Both flags are recomputed on every state change. READY clears the error text and
                // resets retryCount.
                isBuffering = state == Player.STATE_BUFFERING
                isEnded = state == Player.STATE_ENDED
                if (state == Player.STATE_READY) {
                    error = ""
                    retryCount = 0
                }
            }
            override fun onPlayerError(error2: PlaybackException) {
                error = playbackErrorMessage(error2)
                // Only bad HTTP status, file-not-found and behind-live-window errors count toward
                // retryCount, capped at LIVE_RECOVERY_ATTEMPTS. Other errors only set the message.
                if ((error2.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS || error2.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND || error2.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) && retryCount < LIVE_RECOVERY_ATTEMPTS) {
                    retryCount += 1
                }
            }
        }
        exoPlayer.addListener(listener)
        onDispose { exoPlayer.removeListener(listener) }
    }

    // Any key change cancels the pending delay and relaunches, so an interaction at 0 s followed
    // by another at 3 s hides everything at 8 s. While the guide or a panel is open, nothing
    // auto-hides.
    LaunchedEffect(controlsVisible, overlayVisible, interactionCount, channelGuideVisible, overlayPanel) {
        if ((controlsVisible || overlayVisible) && !channelGuideVisible && overlayPanel == LiveOverlayPanel.NONE) {
            val current = interactionCount
            delay(5_000)
            // Rechecks the panel after the delay so a panel opened meanwhile keeps the overlay
            // visible.
            if (interactionCount == current && overlayPanel == LiveOverlayPanel.NONE) {
                controlsVisible = false
                overlayVisible = false
            }
        }
    }

    // Opening the guide, or changing channel while it is open, drops cached guide EPG so entries
    // are fetched fresh.
    LaunchedEffect(channelGuideVisible, playback?.key) {
        if (channelGuideVisible) {
            guideEpg.clear()
            guideEpgLoading.clear()
        }
    }

    // Back closes the guide first, then any overlay panel, each time returning to the live
    // options; only with both closed does it call onBack.
    fun handleBack() {
        if (channelGuideVisible) {
            channelGuideVisible = false
            showLiveOptions()
            return
        }
        if (overlayPanel != LiveOverlayPanel.NONE) {
            overlayPanel = LiveOverlayPanel.NONE
            showLiveOptions()
            return
        }
        onBack()
    }

    BackHandler { handleBack() }
}
