/*
 * Plays a movie or episode fullscreen and draws its overlays: a title strip, a bottom control bar
 * with seek bar and buttons, and a side panel for episodes or details. Dozens of remembered
 * holders are created once and handed to the key handler, the player listener, the seek helpers
 * and the episode actions, so they all read and write one shared state. Seeking has two steps: a
 * preview moves a pending position and pauses playback, and a commit seeks the player and resumes
 * it if needed. Effects keyed on the playback key reset the overlays, poll for seek thumbnails and
 * offer captured frames for preview building. A counter bumped at the end of playback drives the
 * choice between the next episode and onPlaybackFinished.
 */
package br.com.torrevia.iptv.feature.player

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.network.SeekPreviewManifestDto
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.PlayerBufferingOverlay
import br.com.torrevia.iptv.ui.components.PlayerFailureOverlay
import br.com.torrevia.iptv.ui.components.PlayerPane
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.components.formatClock
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fullscreen player for movies and episodes. The screen state lives in holders that the key
 * handler, the player listener and the episode actions of this package share; an episode that
 * ends starts the next one, and anything else hands the target to onPlaybackFinished.
 */
@Composable
fun VodFullscreenPlayer(
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
    playerManager: PlayerManager,
    playback: PlaybackTarget,
    onClose: () -> Unit,
    onPlaybackFinished: (PlaybackTarget) -> Unit,
) {
    // The player belongs to the player manager and is shared, so this screen only adds and removes
    // a listener on it.
    val player = playerManager.player
    val scope = rememberCoroutineScope()
    val playerFailure = playerManager.failure.collectAsState()
    val buffering by playerManager.buffering.collectAsState()
    // The value starts from the player's current state, so reopening an already-ready player does
    // not flash the buffering overlay.
    val playerReady = remember { mutableStateOf(player.playbackState == Player.STATE_READY) }
    // Controls, the hidden focus anchor and the listener's registration all depend on this flag.
    // Controls are never offered while there is a failure, while loading, or while buffering.
    val canShowPlayerControls = playerFailure.value == null && playerReady.value && !buffering
    val controlsVisible = remember { mutableStateOf(false) }
    val titleOnlyVisible = remember { mutableStateOf(false) }
    val panel = remember { mutableStateOf(VodOverlayPanel.NONE) }
    // This is true only while the seek bar holds focus; the key handler reads it to decide how
    // left and right behave.
    val seekBarFocusLock = remember { mutableStateOf(false) }
    // These four holders track a held left or right key. The direction is -1, 1 or 0, and the
    // times are uptime milliseconds.
    val rootSeekDirection = remember { mutableIntStateOf(0) }
    val rootSeekLastEventAt = remember { mutableLongStateOf(0L) }
    val rootSeekHoldStartedAt = remember { mutableLongStateOf(0L) }
    val rootSeekLastAppliedAt = remember { mutableLongStateOf(0L) }
    // This is non-null only between a preview and its commit. While it is set, the position poll
    // below leaves the shown position alone.
    val pendingSeekMs = remember { mutableStateOf<Long?>(null) }
    val durationMs = remember { mutableLongStateOf(validDuration(player.duration)) }
    val positionMs = remember { mutableLongStateOf(player.currentPosition.coerceAtLeast(0L)) }
    // This records whether playback was running when the first preview paused it, so the commit
    // knows to resume.
    val resumeAfterSeek = remember { mutableStateOf(false) }
    // Each interaction adds one, and that change restarts the auto-hide effect.
    val interactionTick = remember { mutableIntStateOf(0) }
    // PlayerPane fills this in when its view is ready. The frame-capture loop skips its turns
    // while it is null.
    val distributedPlayerView = remember { mutableStateOf<PlayerView?>(null) }
    val closingVod = remember { mutableStateOf(false) }
    val resumeCaptureJob = remember { mutableStateOf<Job?>(null) }
    val playRequested = remember { mutableStateOf(player.playWhenReady) }
    val isPlaying = remember { mutableStateOf(player.isPlaying) }
    // Changing this value relaunches the end-of-playback effect.
    val playbackEndedTick = remember { mutableIntStateOf(0) }
    val handlingPlaybackEnd = remember { mutableStateOf(false) }
    val hiddenRequester = remember { FocusRequester() }
    val playRequester = remember { FocusRequester() }
    val seekRequester = remember { FocusRequester() }
    val panelRequester = remember { FocusRequester() }
    val seekPreviewManifest = remember { mutableStateOf<SeekPreviewManifestDto?>(null) }
    val context = LocalContext.current

    // This stays null until the series item for the target's series id has loaded. It reloads when
    // that id changes.
    val seriesItem = produceState<CatalogItemEntity?>(null, playback.seriesId) { loadSeriesItem(this, playback, catalog) }
    // Episodes reload each time a different series item arrives, and the list is empty before
    // then.
    val episodes = produceState(emptyList<SeriesEpisodeEntity>(), seriesItem.value) {
        loadSeriesEpisodes(this, seriesItem, catalog, provisioning)
    }
    // This holds the details and the category name, and starts as null and an empty string until
    // loaded.
    val info = produceState<Pair<MovieDetails?, String>>(null to "", playback.key, seriesItem.value) {
        loadInfoBundle(playback, seriesItem, catalog, provisioning)
    }
    // Episodes run in season order, then episode order; the one after the playing episode is next.
    val orderedEpisodes = remember(episodes.value) { episodes.value.sortedWith(SeasonNumberComparator.thenEpisodeNumber()) }
    // The index is -1 when the target is not in the list, for example a movie or episodes not yet
    // loaded, and then there is no next episode. With S1E1, S1E2, S2E1 playing S1E2, the next one
    // is S2E1. Playing S2E1, getOrNull returns null.
    val playingIndex = orderedEpisodes.indexOfFirst { it.key == playback.key }
    val nextEpisode = if (playingIndex >= 0) orderedEpisodes.getOrNull(playingIndex + 1) else null
    // These are callable objects that capture the shared holders, so the controls, the panel and
    // the key handler act on the same state.
    val playEpisode = VodPlayEpisode(
        provisioning, playback, scope, seriesItem, catalog, playerManager, playerReady, controlsVisible,
        titleOnlyVisible, panel, canShowPlayerControls, distributedPlayerView, interactionTick, playRequester,
    )
    val commitSeek = VodCommitPendingSeek(player, pendingSeekMs, durationMs, positionMs, resumeAfterSeek)
    val previewSeek = VodPreviewSeek(
        player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, controlsVisible, interactionTick,
    )
    val keyHandler = VodKeyHandler(
        canShowPlayerControls, controlsVisible, panel, seekBarFocusLock, rootSeekDirection, rootSeekLastEventAt,
        rootSeekHoldStartedAt, rootSeekLastAppliedAt, player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs,
        titleOnlyVisible, interactionTick, seekRequester, scope, distributedPlayerView, playRequester, playback, closingVod,
        resumeCaptureJob, onClose, catalog, playerFailure,
    )

    // The effect's keys include canShowPlayerControls, so the listener is rebuilt when that flag
    // changes. Since onDispose removes the previous listener first, at most one listener from this
    // effect is attached at a time.
    DisposableEffect(player, playback.key, canShowPlayerControls) {
        val listener = VodPlayerListener(
            playRequested, player, scope, isPlaying, pendingSeekMs, panel, playerFailure, canShowPlayerControls,
            distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, playRequester, closingVod,
            resumeCaptureJob, catalog, playback, playbackEndedTick, playerReady, durationMs, positionMs,
        )
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    DisposableEffect(playback.key) {
        // The preview pipeline of a target is cancelled when the target changes or the player
        // leaves composition.
        onDispose { cancelPreviewPipeline(playback, "compose_dispose") }
    }
    // A new target starts with every overlay closed and the end-of-playback guard cleared.
    LaunchedEffect(playback.key) {
        resetPlayerOverlay(player, playerReady, controlsVisible, titleOnlyVisible, panel)
        playbackEndedTick.intValue = 0
        handlingPlaybackEnd.value = false
        logResumeOpen(playback, catalog)
    }
    LaunchedEffect(playbackEndedTick.intValue) {
        // This also runs at first composition with the tick at 0; handlePlaybackEnd receives both
        // the tick and the guard flag.
        handlePlaybackEnd(
            playback, nextEpisode, onPlaybackFinished, playbackEndedTick, handlingPlaybackEnd, provisioning, scope,
            seriesItem, catalog, playerManager, playerReady, controlsVisible, titleOnlyVisible, panel,
            canShowPlayerControls, distributedPlayerView, interactionTick, playRequester,
        )
    }
    // The position shown follows the player twice a second, except while a seek is previewed.
    LaunchedEffect(player) {
        while (true) {
            // While a preview is pending, the shown position keeps the previewed value instead of
            // jumping back to the player's position.
            if (pendingSeekMs.value == null) positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            durationMs.longValue = validDuration(player.duration)
            delay(500)
        }
    }
    // Relaunching on either flag cancels the running delay, so each new show of the title starts a
    // fresh timer.
    LaunchedEffect(titleOnlyVisible.value, controlsVisible.value) { hideTitleAfterDelay(titleOnlyVisible, controlsVisible) }
    // Any change to these keys cancels the pending hide and starts it again. Each interaction,
    // play or pause, panel change or preview therefore postpones hiding.
    LaunchedEffect(controlsVisible.value, interactionTick.intValue, isPlaying.value, panel.value, pendingSeekMs.value, canShowPlayerControls) {
        autoHideControls(canShowPlayerControls, controlsVisible, isPlaying, panel, pendingSeekMs)
    }
    LaunchedEffect(controlsVisible.value, panel.value, canShowPlayerControls) {
        // When the controls hide, focus is sent to the hidden anchor, so the next key still
        // reaches a focused node.
        focusHiddenRequester(canShowPlayerControls, controlsVisible, panel, distributedPlayerView, hiddenRequester)
    }
    // The seek thumbnails of this title, asked of the server until they are ready.
    LaunchedEffect(playback.key) { pollSeekPreview(player, catalog, playback, seekPreviewManifest) }
    // While the title plays and its preview is built from viewers' frames, a frame of the current
    // 5 s slot is offered every 5 s when the upload queue has room for it.
    LaunchedEffect(playback.key) {
        while (true) {
            delay(5_000)
            // The loop skips its turn until PlayerPane has supplied a view.
            val view = distributedPlayerView.value ?: continue
            val position = player.currentPosition
            val duration = validDuration(player.duration)
            // Frames are only offered when the manifest says distributed building is on, the
            // player is actually playing, and the duration is known.
            if (seekPreviewManifest.value?.distributed != true || !player.isPlaying || duration <= 0L) continue
            // Capacity is checked before capture, so no image is taken when the queue has no room
            // for this position.
            if (!DistributedPreviewQueue.hasCapacity(catalog, playback, position)) continue
            val jpeg = DistributedPreviewCapture.captureJpeg(view) ?: continue
            DistributedPreviewQueue.enqueue(catalog, playback, duration, position, jpeg)
        }
    }
    LaunchedEffect(panel.value) {
        if (panel.value == VodOverlayPanel.NONE) return@LaunchedEffect
        // Waiting one frame lets the panel compose and attach its requester before focus is asked
        // for. runCatching absorbs a request made too early.
        withFrameNanos { }
        runCatching { panelRequester.requestFocus() }
    }

    // Both the back button and the failure overlay's back close through here, with a reason string
    // that tells them apart.
    fun close(reason: String) = safeCloseVod(
        playback, player, scope, closingVod, seekBarFocusLock, rootSeekDirection, rootSeekHoldStartedAt,
        rootSeekLastEventAt, rootSeekLastAppliedAt, pendingSeekMs, resumeAfterSeek, resumeCaptureJob, onClose, catalog,
        distributedPlayerView, reason,
    )

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { keyHandler(it) },
    ) {
        PlayerPane(
            player = player,
            modifier = Modifier.fillMaxSize(),
            useTextureView = true,
            onPlayerViewReady = { distributedPlayerView.value = it },
        )
        // Retry asks the manager to retry. Back closes with its own reason.
        PlayerFailureOverlay(playerFailure.value, { playerManager.retry() }, { close("failure_back") })
        // The overlay is shown only when there is no failure and the player is buffering or not
        // yet ready.
        PlayerBufferingOverlay(playerFailure.value == null && (buffering || !playerReady.value))

        // Focus anchor while the controls are hidden: any key or tap brings them back.
        if (canShowPlayerControls && !controlsVisible.value && panel.value == VodOverlayPanel.NONE) {
            // A tap or key on this anchor brings the controls back through the handlers, which
            // share the same holders as interact.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(canShowPlayerControls, VodTapHandler(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, playRequester))
                    .focusRequester(hiddenRequester)
                    .onKeyEvent(VodKeyDownShowHandler(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, playRequester))
                    .focusable(),
            )
        }
        // The title strip shows on its own only while the full controls are hidden.
        if (titleOnlyVisible.value && !controlsVisible.value) {
            Column(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 38.dp, top = 28.dp)
                    .background(Color(0x72000000))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                UltraText(playback.title, fontSize = 20, bold = true, maxLines = 1)
                if (playback.subtitle.isNotBlank()) UltraText(playback.subtitle, fontSize = 12, color = UltraColors.muted, maxLines = 1)
            }
        }
        if (canShowPlayerControls && controlsVisible.value) {
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color(0xB0000000))
                    .padding(horizontal = 42.dp, vertical = 24.dp),
            ) {
                UltraText(playback.title, fontSize = 22, bold = true, maxLines = 1)
                if (playback.subtitle.isNotBlank()) UltraText(playback.subtitle, fontSize = 13, color = UltraColors.muted, maxLines = 1)
                Spacer(Modifier.height(12.dp))
                // During a preview, the clock, the bar and the thumbnail follow the pending
                // position rather than the player.
                val shownMs = pendingSeekMs.value ?: positionMs.longValue
                val manifest = seekPreviewManifest.value
                // Thumbnails appear only while a seek is being previewed and a manifest has
                // arrived.
                if (manifest != null && pendingSeekMs.value != null) SeekPreviewThumbnail(manifest, shownMs, context)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UltraText(formatClock(shownMs), fontSize = 13)
                    Spacer(Modifier.width(12.dp))
                    // The seek bar holds the focus lock while focused, so held left/right seek.
                    TvFocusableBox(
                        onClick = { commitSeek() },
                        modifier = Modifier
                            .weight(1f)
                            .height(22.dp)
                            .onFocusChanged { seekBarFocusLock.value = it.isFocused }
                            .pointerInput(durationMs.longValue, SeekTapGestureHandler { fraction ->
                                previewSeek((durationMs.longValue * fraction).toLong())
                                commitSeek()
                            }),
                        cornerRadius = 11.dp,
                        containerColor = Color(0xFF3A3D44),
                        requester = seekRequester,
                    ) {
                        // For example, 900,000 of 3,600,000 ms fills 0.25 of the bar. Values are
                        // clamped to 0 to 1, and an unknown duration shows an empty bar.
                        val fraction = if (durationMs.longValue > 0) (shownMs.toFloat() / durationMs.longValue).coerceIn(0f, 1f) else 0f
                        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction).background(UltraColors.red))
                    }
                    Spacer(Modifier.width(12.dp))
                    UltraText(formatClock(durationMs.longValue), fontSize = 13)
                }
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    VodControlButton("←", onClick = { close("back_button") })
                    // The label follows playRequested, while the toggle reads the player's own
                    // playWhenReady.
                    VodControlButton(if (playRequested.value) "❚❚  Pausar" else "▶  Assistir", playRequester) {
                        if (player.playWhenReady) player.pause() else player.play()
                        interact(titleOnlyVisible, controlsVisible, interactionTick)
                    }
                    // The episodes button appears only for episode targets once their episodes
                    // have loaded.
                    if (playback.type == "episode" && orderedEpisodes.isNotEmpty()) {
                        VodControlButton("☰  Episódios") { panel.value = VodOverlayPanel.EPISODES }
                    }
                    VodControlButton("ⓘ  Informações") { panel.value = VodOverlayPanel.INFO }
                }
            }
        }
        if (panel.value != VodOverlayPanel.NONE) {
            Column(
                Modifier
                    .align(Alignment.CenterEnd)
                    .width(560.dp)
                    .fillMaxHeight()
                    .background(Color(0xEE090C11))
                    .padding(26.dp),
            ) {
                if (panel.value == VodOverlayPanel.EPISODES) {
                    UltraText("Episódios", fontSize = 22, bold = true)
                    Spacer(Modifier.height(16.dp))
                    VodEpisodePanel(orderedEpisodes, playback, panelRequester, playEpisode)
                } else {
                    VodInfoPanel(playback, info.value, panelRequester)
                }
            }
        }
    }
}

/**
 * A rounded, focusable control-bar button that scales slightly on focus; it can take a requester
 * so other code can move focus to it.
 */
@Composable
private fun VodControlButton(label: String, requester: FocusRequester? = null, onClick: () -> Unit) {
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier.height(46.dp),
        focusedScale = 1.04f,
        cornerRadius = 23.dp,
        containerColor = Color(0xA313161C),
        borderColor = Color(0x66FFFFFF),
        requester = requester,
        contentPadding = PaddingValues(horizontal = 20.dp),
    ) {
        Box(Modifier.fillMaxHeight(), contentAlignment = Alignment.Center) { UltraText(label, fontSize = 16, bold = true) }
    }
}

// Season column beside the episodes of the chosen season; the playing season starts selected.
@Composable
private fun VodEpisodePanel(
    episodes: List<SeriesEpisodeEntity>,
    playback: PlaybackTarget,
    firstRequester: FocusRequester,
    onEpisode: (SeriesEpisodeEntity) -> Unit,
) {
    // Seasons keep the order of the ordered episode list, with each one listed once.
    val seasons = remember(episodes) { episodes.map { it.seasonNumber }.distinct() }
    // The playing season is chosen if it exists, otherwise the first season, otherwise 0. The
    // choice resets whenever the season list changes.
    val selectedSeason = remember(seasons) {
        mutableIntStateOf(playback.seasonNumber.takeIf { it in seasons } ?: seasons.firstOrNull() ?: 0)
    }
    // The list is filtered again on each composition from the selected season.
    val visibleEpisodes = episodes.filter { it.seasonNumber == episodePanelSelectedSeason(selectedSeason) }
    val currentEpisode = episodes.firstOrNull { it.key == playback.key }
    val scope = rememberCoroutineScope()
    // Season moves and episode moves have separate queues, and both are cancelled when the panel
    // leaves composition.
    val focusMoves = remember { DpadFocusQueue(scope) }
    val seasonMoves = remember { DpadFocusQueue(scope) }
    DisposableEffect(focusMoves, seasonMoves) {
        onDispose {
            focusMoves.cancel()
            seasonMoves.cancel()
        }
    }
    // These one-element arrays hold the focused episode and season indices without causing
    // recomposition.
    val focusedIndex = remember { intArrayOf(0) }
    val focusedSeason = remember { intArrayOf(0) }
    val seasonState = rememberLazyListState()
    val listState = rememberLazyListState()
    val seasonRequesters = remember(seasons) { seasons.map { FocusRequester() } }
    // remember compares its key with equals, and lists compare by content. The requesters
    // therefore survive recomposition and are rebuilt only when the visible episodes actually
    // change.
    val requesters = remember(visibleEpisodes) { visibleEpisodes.map { FocusRequester() } }
    // The panel's first focus goes to the selected season.
    LaunchedEffect(seasonRequesters) {
        withFrameNanos { }
        // With no seasons, indexOf returns -1 and the lookup throws, which runCatching absorbs.
        runCatching { seasonRequesters[seasons.indexOf(selectedSeason.intValue)].requestFocus() }
    }
    // The Row takes the panel requester and is focusable, so the panel-open focus request has a
    // target before any season item exists.
    Row(Modifier.fillMaxSize().focusRequester(firstRequester).focusable()) {
        LazyColumn(Modifier.width(160.dp), state = seasonState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(seasons.size) { index ->
                SeasonItemContent(index, seasons, 1f, seasonRequesters, selectedSeason, FocusRequester.Cancel, seasons, seasonMoves, seasonState, focusedSeason)
            }
        }
        Spacer(Modifier.width(14.dp))
        LazyColumn(Modifier.weight(1f), state = listState) {
            items(visibleEpisodes.size) { index ->
                EpisodePanelItemContent(
                    visibleEpisodes, index, currentEpisode, 1f, requesters, seasonRequesters, seasons, onEpisode, focusMoves,
                    focusedIndex, visibleEpisodes, listState, selectedSeason,
                )
            }
        }
    }
}

@Composable
private fun VodInfoPanel(playback: PlaybackTarget, info: Pair<MovieDetails?, String>, requester: FocusRequester) {
    // The pair holds the loaded details and the category name; the details are null until loaded.
    val (details, category) = info
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).focusRequester(requester).focusable()) {
        UltraText(details?.title?.ifBlank { null } ?: playback.title, fontSize = 24, bold = true, maxLines = 2)
        Spacer(Modifier.height(8.dp))
        // Blank facts are dropped before joining. For example, category "Ação" with year "2020"
        // and nothing else gives "Ação  •  2020".
        val facts = listOf(category, details?.year.orEmpty(), details?.genre.orEmpty(), details?.duration.orEmpty(), details?.rating.orEmpty())
        UltraText(facts.filter { it.isNotBlank() }.joinToString("  •  "), fontSize = 13, color = UltraColors.muted)
        Spacer(Modifier.height(14.dp))
        // A missing or blank plot shows a fixed notice instead.
        UltraText(details?.plot?.ifBlank { null } ?: "Sinopse não disponível.", fontSize = 14, maxLines = 12)
        if (!details?.cast.isNullOrBlank()) {
            Spacer(Modifier.height(14.dp))
            UltraText("Elenco: ${details?.cast}", fontSize = 13, color = UltraColors.muted, maxLines = 4)
        }
    }
}

/** Records an interaction: it restarts the auto-hide timer and drops the title-only strip. */
internal fun interact(
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
) {
    // The title-only strip is dropped only while the full controls are up.
    if (controlsVisible.value) titleOnlyVisible.value = false
    interactionTick.intValue += 1
}

/** An unknown or negative duration reads as 0. */
internal fun validDuration(duration: Long): Long = if (duration == C.TIME_UNSET || duration < 0L) 0L else duration

internal fun cancelPreviewPipeline(playback: PlaybackTarget, reason: String) {
    DistributedPreviewQueue.cancelPlayback(playback, reason)
}

/**
 * Moves the previewed position without seeking the player. The first preview pauses playback and
 * remembers whether it was playing, so the commit can resume it.
 */
internal fun previewSeekTo(
    player: ExoPlayer?,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    seekMs: Long,
) {
    if (player == null) return
    // Only the first preview of a run pauses playback and records playWhenReady. Later previews
    // keep that first value, so a commit resumes only if playback was running before seeking
    // began.
    if (pendingSeekMs.value == null) {
        resumeAfterSeek.value = player.playWhenReady
        player.pause()
    }
    val duration = durationMs.longValue
    // With a known duration the target is clamped, for example 75,000 ms on a 60,000 ms title
    // becomes 60,000. With an unknown duration only negatives are raised to 0.
    val target = if (duration > 0L) seekMs.coerceIn(0L, duration) else seekMs.coerceAtLeast(0L)
    pendingSeekMs.value = target
    positionMs.longValue = target
    interact(titleOnlyVisible, controlsVisible, interactionTick)
}

internal fun previewSeekBy(
    player: ExoPlayer?,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    deltaMs: Long,
) {
    // Steps build on the pending position when there is one. For example, 30,000 pending with a
    // delta of -10,000 previews 20,000. Without a pending position the player's position is used,
    // and nothing happens without a player.
    val from = pendingSeekMs.value ?: player?.currentPosition ?: return
    previewSeekTo(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, controlsVisible, interactionTick, from + deltaMs)
}

/** Seeks the player to the previewed position and resumes playback if the preview paused it. */
internal fun commitPendingSeek(
    player: ExoPlayer?,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    positionMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
) {
    // With nothing pending this does nothing.
    val target = pendingSeekMs.value ?: return
    if (player == null) return
    val duration = durationMs.longValue
    // The target is clamped again, since the duration may have changed since the preview.
    val position = if (duration > 0L) target.coerceIn(0L, duration) else target
    player.seekTo(position)
    positionMs.longValue = position
    // Clearing the pending value lets the position poll follow the player again.
    pendingSeekMs.value = null
    if (resumeAfterSeek.value) player.play()
    // This resets so the next preview run records playback state afresh.
    resumeAfterSeek.value = false
}

/**
 * One key down of a held left/right on the seek bar. The step grows the longer the key is held:
 * 10 s for the first 1.5 s, 30 s up to 4 s, then 60 s. Repeats closer than 120 ms apart are
 * consumed without moving, and a pause over 400 ms or a change of direction starts a new hold.
 */
internal fun handleRootSeekHold(
    rootSeekDirection: MutableIntState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    seekRequester: FocusRequester,
    direction: Int,
): Boolean {
    // Uptime is monotonic, so changes to the wall clock do not disturb the timing.
    val now = SystemClock.uptimeMillis()
    if (rootSeekDirection.intValue != direction || now - rootSeekLastEventAt.longValue > 400L) {
        rootSeekDirection.intValue = direction
        rootSeekHoldStartedAt.longValue = now
        rootSeekLastAppliedAt.longValue = 0L
    }
    rootSeekLastEventAt.longValue = now
    // A too-close repeat still returns true, so the key is consumed and does not move focus. Trace
    // of one hold: at 0 ms a 10 s step is applied, repeats at 50 ms are consumed, at 2,000 ms a 30
    // s step is applied, and from 4,000 ms on steps are 60 s.
    if (now - rootSeekLastAppliedAt.longValue < 120L) return true
    rootSeekLastAppliedAt.longValue = now
    val held = now - rootSeekHoldStartedAt.longValue
    val step = when {
        held < 1_500L -> 10_000L
        held < 4_000L -> 30_000L
        else -> 60_000L
    }
    // The direction sign makes left steps negative.
    previewSeekBy(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, controlsVisible, interactionTick, direction * step)
    // Focus moves to the seek bar, which sets its focus lock for the following keys.
    runCatching { seekRequester.requestFocus() }
    return true
}

internal fun resetRootSeekHold(
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
) {
    // Zeroing every field means the next key starts a new hold with a 10 s step.
    rootSeekDirection.intValue = 0
    rootSeekHoldStartedAt.longValue = 0L
    rootSeekLastEventAt.longValue = 0L
    rootSeekLastAppliedAt.longValue = 0L
}

/** Starts the chosen episode with the controls shown. */
internal fun playEpisode(
    provisioning: IptvProvisioning,
    playback: PlaybackTarget,
    scope: CoroutineScope,
    seriesItem: State<CatalogItemEntity?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    panel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
    episode: SeriesEpisodeEntity,
) = startEpisode(
    provisioning, playback, scope, seriesItem, catalog, playerManager, playerReady, controlsVisible, titleOnlyVisible,
    panel, canShowPlayerControls, distributedPlayerView, interactionTick, playRequester, episode, true,
)

/**
 * Builds the episode's stream URL and starts it in scope. Nothing happens before the series item
 * has loaded, since the target takes its category and poster from it.
 */
internal fun startEpisode(
    provisioning: IptvProvisioning?,
    target: PlaybackTarget,
    scope: CoroutineScope,
    seriesItem: State<CatalogItemEntity?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    panel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
    episode: SeriesEpisodeEntity,
    showControlsAfterStart: Boolean,
) {
    // Nothing happens before the series item has loaded.
    val series = seriesItem.value ?: return
    val url = StreamUrlFactory.forEpisode(provisioning, episode)
    // The preview pipeline of the current target is cancelled before the episode change starts.
    cancelPreviewPipeline(target, "episode_change")
    // The suspending overload does the start inside the screen's scope.
    scope.launch {
        startEpisode(
            catalog, episode, playerManager, url, series, target, showControlsAfterStart, playerReady, controlsVisible,
            titleOnlyVisible, panel, canShowPlayerControls, scope, distributedPlayerView, interactionTick, playRequester,
        )
    }
}

internal fun episodePanelSelectedSeason(selectedSeason: MutableIntState): Int = selectedSeason.intValue

internal fun setEpisodePanelSelectedSeason(selectedSeason: MutableIntState, season: Int) {
    selectedSeason.intValue = season
}

internal fun moveEpisodePanelFocus(
    visibleEpisodes: List<SeriesEpisodeEntity>,
    focusMoves: DpadFocusQueue,
    listState: androidx.compose.foundation.lazy.LazyListState,
    requesters: List<FocusRequester>,
    targetFocusedIndex: Int,
) {
    // Targets outside the visible episodes are ignored.
    if (targetFocusedIndex !in visibleEpisodes.indices) return
    // The queue applies the move to the given index through the list state and that index's
    // requester.
    focusMoves.moveTo(targetFocusedIndex) { index -> episodePanelMoveFocus(listState, requesters, index) }
}

internal fun moveEpisodePanelSeason(
    seasons: List<Int>,
    seasonMoves: DpadFocusQueue,
    seasonState: androidx.compose.foundation.lazy.LazyListState,
    seasonRequesters: List<FocusRequester>,
    targetFocusedIndex: Int,
) {
    // Targets outside the season list are ignored.
    if (targetFocusedIndex !in seasons.indices) return
    seasonMoves.moveTo(targetFocusedIndex) { index -> episodePanelMoveSeason(seasonState, seasonRequesters, index) }
}

/**
 * The sprite tile for positionMs, cut out of its sprite sheet by clipping; the sheets around it
 * are loaded ahead. Nothing shows past the last sheet.
 */
@Composable
private fun SeekPreviewThumbnail(manifest: SeekPreviewManifestDto, positionMs: Long, context: android.content.Context) {
    // Tiles per sheet is columns times rows.
    val perSheet = manifest.columns * manifest.rows
    // This check keeps the later divisions from dividing by zero.
    if (perSheet <= 0 || manifest.intervalMs <= 0L) return
    // For example, with a 10,000 ms interval and a 5 by 5 grid (25 tiles per sheet), 263,000 ms is
    // frame 26. That is sheet 1, tile 1, at column 1 and row 0.
    val frame = (positionMs / manifest.intervalMs).toInt()
    val sheet = frame / perSheet
    val url = manifest.spriteUrls.getOrNull(sheet) ?: return
    // Keyed on the sheet, the prefetch runs once per sheet change rather than on every position
    // update.
    LaunchedEffect(sheet) { prefetchSeekPreviewSprites(sheet, manifest, context) }
    val tile = frame % perSheet
    val (width, height) = with(LocalDensity.current) { manifest.tileWidth.toDp() to manifest.tileHeight.toDp() }
    // The box is one tile in size and clips whatever is drawn outside it.
    Box(Modifier.padding(bottom = 8.dp).size(width, height).clipToBounds()) {
        // The whole sheet is drawn at full size without bounds, then shifted left and up by the
        // tile's column and row, so only that tile falls inside the clipped box.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(width * manifest.columns, height * manifest.rows)
                .offset(-width * (tile % manifest.columns), -height * (tile / manifest.columns)),
            contentScale = ContentScale.FillBounds,
        )
    }
}
