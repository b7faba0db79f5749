/*
 * Runs the live TV screen: a category column, a paged channel list and a preview pane with the
 * playing stream and its programme guide. Catalog flows feed the categories, favorites and a
 * revision counter. Changing the category reloads the channels, restores the saved selection and
 * scroll from screenState, and can resume the last channel once. Scrolling near the end appends
 * further pages, and each newly selected channel fetches a schedule that the right pane reads. The
 * State holders themselves, not their values, go to the row content classes so rows can change the
 * selection, and playChannel is the one local path that starts playback.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.AdultPinDialog
import br.com.torrevia.iptv.ui.components.PlayerBufferingOverlay
import br.com.torrevia.iptv.ui.components.PlayerFailureOverlay
import br.com.torrevia.iptv.ui.components.PlayerPane
import br.com.torrevia.iptv.ui.components.ScreenBackground
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Sentinel id for the favorites pseudo-category; whenever the selection equals it, channels come
 * from catalog.liveFavoriteItems instead of catalog.page.
 */
private const val LIVE_FAVORITES_CATEGORY_ID = "__live_favorites__"
/**
 * Prefetch threshold: with 200 channels loaded, a last visible index of 168 (200 - 32) or more
 * requests the next page.
 */
private const val LIVE_PAGE_PREFETCH_DISTANCE = 32
/**
 * Page size for catalog.page; a page shorter than this marks the end of the category.
 */
private const val LIVE_PAGE_SIZE = 200

@Composable
fun LiveScreen(
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
    playerManager: PlayerManager,
    screenState: ScreenStateStore,
    adultAccessManager: AdultAccessManager,
    backgroundUrl: String,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    restorePlayingFocusSignal: Int = 0,
    onOpenFullscreen: () -> Unit
) {
    // Starts as an empty list; the category effects return early until real categories arrive.
    val rawCategoriesState = catalog.categories("live").collectAsState(initial = emptyList())
    val rawCategories by rawCategoriesState
    // The State object is kept as well as its value so it can be handed to LiveItemContent.
    val liveFavoriteKeysState = catalog.liveFavoriteKeys.collectAsState()
    val liveFavoriteKeys by liveFavoriteKeysState
    // Keys the channel load and prefetch effects, so a new revision reloads the current list.
    val catalogRevision by catalog.catalogRevision.collectAsState()
    // The favorites pseudo-category is always listed first.
    val categories = remember(rawCategories) {
        listOf(
            CategoryEntity(
                "live:$LIVE_FAVORITES_CATEGORY_ID",
                LIVE_FAVORITES_CATEGORY_ID,
                "live",
                "Favoritos",
                Int.MIN_VALUE
            )
        ) + rawCategories
    }
    val currentPlaybackState = playerManager.current.collectAsState()
    val currentPlayback by currentPlaybackState
    val buffering by playerManager.buffering.collectAsState()
    val failure by playerManager.failure.collectAsState()
    val recoveryMessage by playerManager.recoveryMessage.collectAsState()
    val recovering by playerManager.recovering.collectAsState()
    // Read once per catalog instance; used only when screenState has no saved LIVE category.
    val lastLiveCategory = remember(catalog) { catalog.lastLiveCategoryId() }
    val persistedLastLiveKey = remember(catalog) { catalog.lastLiveChannelKey() }
    // The initial value may name a locked or deleted category; the fallback effect below corrects
    // it once categories load.
    val selectedCategoryState = remember {
        mutableStateOf(screenState.selectedCategory[AppRoute.LIVE]?.takeIf { it.isNotBlank() } ?: lastLiveCategory)
    }
    var selectedCategory by selectedCategoryState
    val channelsState = remember { mutableStateOf(emptyList<CatalogItemEntity>()) }
    var channels by channelsState
    // Index of the last page appended to channels, so the next prefetch asks for liveLoadedPage +
    // 1.
    var liveLoadedPage by remember { mutableStateOf(0) }
    // Set while a page is being fetched so the prefetch collector does not start a second fetch
    // for the same page.
    var livePageLoading by remember { mutableStateOf(false) }
    var livePageEndReached by remember { mutableStateOf(false) }
    val selectedChannelState = remember { mutableStateOf<CatalogItemEntity?>(null) }
    var selectedChannel by selectedChannelState
    // A locked adult channel or category waits here for the PIN.
    val pendingAdultChannel = remember { mutableStateOf<CatalogItemEntity?>(null) }
    val pendingAdultCategory = remember { mutableStateOf<CategoryEntity?>(null) }
    var pendingPlayback by remember { mutableStateOf<PlaybackTarget?>(null) }
    var focusedChannel by remember { mutableStateOf<CatalogItemEntity?>(null) }
    // Plain map, not snapshot state: writing to it does not trigger recomposition, unlike
    // epgScheduleMap, whose writes make the preview pane redraw with the schedule.
    val epgListCache = remember { mutableMapOf<String, EpgNow>() }
    val epgScheduleMap = remember { mutableStateMapOf<String, List<EpgNow>>() }
    val scope = rememberCoroutineScope()
    var focusJob by remember { mutableStateOf<Job?>(null) }
    // CONFLATED keeps only the newest focus event, so a fast D-pad run delivers just the last
    // channel to the collector below.
    val focusedChannelEvents = remember { Channel<Pair<String, CatalogItemEntity>>(Channel.CONFLATED) }
    // A new queue per category; the DisposableEffect cancels the previous one when the key
    // changes.
    val channelFocusQueue = remember(selectedCategory) { DpadFocusQueue(scope) }
    DisposableEffect(channelFocusQueue) {
        onDispose { channelFocusQueue.cancel() }
    }
    val categoryListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    // Ensures the last channel is auto-resumed at most once while these remembered values live.
    var restoredLastPlayback by remember { mutableStateOf(false) }
    // Stays null until the first load finishes; it separates the first load, which restores the
    // saved scroll, from a category switch, which starts at the top.
    var loadedCategory by remember { mutableStateOf<String?>(null) }
    // Each distinct restorePlayingFocusSignal value is handled once; it is only recorded after
    // focus was actually requested.
    var lastHandledRestoreSignal by remember { mutableStateOf(0) }
    // Seeded from the player so that returning to the screen with a live stream already ready does
    // not show the loading overlay.
    val previewReadyState = remember {
        mutableStateOf(
            currentPlayback?.type == "live" && playerManager.player.playbackState == Player.STATE_READY
        )
    }
    var previewReady by previewReadyState
    val previewRequester = remember { FocusRequester() }
    val categoryIds = remember(categories) { categories.map { it.id } }
    val channelKeys = remember(channels) { channels.map { it.key } }
    // Recomputed as the selection settles, so focus enters by the selected category.
    val entryCategoryKey = remember(categoryIds, selectedCategory) {
        // Precedence is the focused category, then the selected one, then the first listed, each
        // only if it still exists.
        screenState.focusedCategory[AppRoute.LIVE]?.takeIf { it in categoryIds }
            ?: screenState.selectedCategory[AppRoute.LIVE]?.takeIf { it in categoryIds }
            ?: categoryIds.firstOrNull()
    }
    // The entry category takes the shell's entry requester, so DOWN from the tab lands on it.
    val categoryRequesters = remember(categoryIds, contentEntryRequester, entryCategoryKey) {
        // Without a contentEntryRequester every category gets its own fresh requester.
        categoryIds.associateWith { if (it == entryCategoryKey && contentEntryRequester != null) contentEntryRequester else FocusRequester() }
    }
    // Keyed by category, so requesters survive page appends within a category (same key, same
    // requester) and are dropped on a category switch.
    val channelRequesterPool = remember(selectedCategory) { mutableMapOf<String, FocusRequester>() }
    val channelRequesters = remember(channelKeys, channelRequesterPool) {
        channelKeys.associateWith { key -> channelRequesterPool.getOrPut(key) { FocusRequester() } }
    }
    // A one-element array lets callers change the counter in place without causing recomposition;
    // it resets whenever the category ids change.
    val categoryFocusVersion = remember(categoryIds) { intArrayOf(0) }
    val categoryFocusQueue = remember(categoryIds) { DpadFocusQueue(scope) }
    DisposableEffect(categoryFocusQueue) {
        onDispose { categoryFocusQueue.cancel() }
    }

    // Marks the preview not ready so the loading overlay shows until the player listener reports
    // STATE_READY, saves the channel as the last one both in the catalog and in screenState, then
    // builds the PlaybackTarget.
    fun playChannel(channel: CatalogItemEntity) {
        selectedChannel = channel
        previewReady = false
        catalog.rememberLastLiveChannel(channel)
        screenState.selectedCategory[AppRoute.LIVE] = selectedCategory
        screenState.selectedItem[AppRoute.LIVE] = channel.key
        // The cached programme becomes the subtitle, e.g. "20:00-21:00  News".
        val subtitle = epgListCache[channel.key]?.let { listOf(it.timeLabel, it.title).filter(String::isNotBlank).joinToString("  ") }.orEmpty()
        // The stream URL is derived from the provisioning and the channel on every call.
        val url = StreamUrlFactory.forItem(provisioning, channel)
        playerManager.playLive(
            PlaybackTarget(channel.key, channel.title, url, "live", subtitle, channel.id, channel.categoryId, channel.poster, channel.containerExt),
        )
    }

    // Keyed only on the ids, so the list jumps to the entry category when categories load, not on
    // every selection change.
    LaunchedEffect(categoryIds) {
        val index = categories.indexOfFirst { it.id == entryCategoryKey }
        if (index >= 0) {
            categoryListState.scrollToItem(index)
        }
    }
    // The listener writes previewReadyState directly and is removed on dispose or when the player
    // instance changes.
    DisposableEffect(playerManager.player) {
        val listener = PreviewPlayerListener(previewReadyState)
        playerManager.player.addListener(listener)
        onDispose { playerManager.player.removeListener(listener) }
    }
    LaunchedEffect(currentPlayback?.key, currentPlayback?.type) {
        // Re-derived when playback changes, so non-live playback or a not-yet-ready stream turns
        // the preview off.
        previewReady = currentPlayback?.type == "live" && playerManager.player.playbackState == Player.STATE_READY
    }
    // Falls back to the first unlocked category when the selection is missing or locked.
    LaunchedEffect(categories, rawCategories) {
        // Skips the pass in which only the favorites entry exists, so a saved selection is not
        // replaced before real categories load.
        if (rawCategories.isEmpty()) return@LaunchedEffect
        val current = categories.firstOrNull { it.id == selectedCategory }
        if (current == null ||
            current.id != LIVE_FAVORITES_CATEGORY_ID &&
            AdultContentPolicy.isAdult(current) &&
            !adultAccessManager.isUnlocked()
        ) {
            // When every real category is adult or none exists, favorites becomes the selection.
            selectedCategory = categories.firstOrNull {
                it.id != LIVE_FAVORITES_CATEGORY_ID && !AdultContentPolicy.isAdult(it)
            }?.id ?: LIVE_FAVORITES_CATEGORY_ID
        }
        // A stale focused category is replaced by the selection so entryCategoryKey resolves to
        // something listed.
        if (screenState.focusedCategory[AppRoute.LIVE] !in categories.map { it.id }) {
            screenState.focusedCategory[AppRoute.LIVE] = selectedCategory
        }
    }
    // Favorite keys join the keys only while favorites is selected; the constant emptySet keeps
    // other categories from reloading when a favorite is toggled.
    LaunchedEffect(
        selectedCategory,
        categories.size,
        catalogRevision,
        if (selectedCategory == LIVE_FAVORITES_CATEGORY_ID) liveFavoriteKeys else emptySet()
    ) {
        if (selectedCategory.isBlank() || rawCategories.isEmpty()) return@LaunchedEffect
        // True only on the first load, and only when the selection equals the saved category; this
        // is the one case that restores the saved scroll offset.
        val restoringSameCategory =
            loadedCategory == null && screenState.selectedCategory[AppRoute.LIVE] == selectedCategory
        if (selectedCategory == LIVE_FAVORITES_CATEGORY_ID) {
            // While a live stream plays, choosing favorites does not overwrite the saved category.
            if (currentPlayback?.type != "live") {
                screenState.selectedCategory[AppRoute.LIVE] = selectedCategory
            }
        } else {
            screenState.selectedCategory[AppRoute.LIVE] = selectedCategory
        }
        val categoryChanged = loadedCategory != null && loadedCategory != selectedCategory
        // A category switch starts from index 0; otherwise the saved index, floored at 0, decides
        // how many pages to load.
        val savedIndex = if (!categoryChanged) {
            screenState.scrollIndex[AppRoute.LIVE]?.coerceAtLeast(0) ?: 0
        } else {
            0
        }
        // Favorites are one unpaged list, so paging is marked ended and the prefetch collector
        // ignores it.
        channels = if (selectedCategory == LIVE_FAVORITES_CATEGORY_ID) {
            liveLoadedPage = 0
            livePageLoading = false
            livePageEndReached = true
            // Category names feed the adult check; an item whose category is unknown is checked
            // with an empty name.
            val categoryNames = rawCategories.associate { it.id to it.name }
            catalog.liveFavoriteItems().filter { item ->
                adultAccessManager.isUnlocked() ||
                    !AdultContentPolicy.isAdult(item, categoryNames[item.categoryId] ?: "")
            }
        } else {
            // Loads every page up to the saved scroll position so it can be restored.
            livePageLoading = true
            // Example: saved index 450 gives lastPage 2 and capacity 600, so pages 0, 1 and 2 are
            // fetched before scrolling.
            val lastPage = savedIndex / LIVE_PAGE_SIZE
            val capacity = (lastPage + 1) * LIVE_PAGE_SIZE
            val loaded = ArrayList<CatalogItemEntity>(capacity)
            val seenKeys = HashSet<String>(capacity)
            var loadedPage = 0
            var endReached = false
            for (page in 0..lastPage) {
                val pageItems = catalog.page("live", selectedCategory, page, LIVE_PAGE_SIZE)
                // An empty page stops the loop with loadedPage left at the previous page, so
                // prefetch does not skip ahead.
                if (pageItems.isEmpty()) {
                    endReached = true
                    break
                }
                // seenKeys keeps the first occurrence of a key and drops repeats across pages,
                // keeping lazy list keys unique.
                loaded.addAll(pageItems.filter { seenKeys.add(it.key) })
                loadedPage = page
                // A short page means no later page, which stops prefetching.
                if (pageItems.size < LIVE_PAGE_SIZE) {
                    endReached = true
                    break
                }
            }
            liveLoadedPage = loadedPage
            livePageLoading = false
            livePageEndReached = endReached
            loaded
        }
        // Prefers the key saved in screenState, then the persisted last channel; blank values
        // count as absent.
        val restoreKey = screenState.selectedItem[AppRoute.LIVE]?.takeIf { it.isNotBlank() }
            ?: persistedLastLiveKey.takeIf { it.isNotBlank() }
        val focusedKey = screenState.focusedItem[AppRoute.LIVE]
        // Selection precedence: the playing channel, the restore key, the focused key, then the
        // first row; it is null when the category is empty.
        selectedChannel = channels.firstOrNull { it.key == currentPlayback?.key }
            ?: channels.firstOrNull { it.key == restoreKey }
            ?: channels.firstOrNull { it.key == focusedKey }
            ?: channels.firstOrNull()
        // Old schedules are dropped; the schedule effect fetches again for the new selection.
        epgScheduleMap.clear()
        val selectedIndex = channels.indexOfFirst { it.key == selectedChannel?.key }
        selectedChannel?.let { screenState.focusedItem[AppRoute.LIVE] = it.key }
        if (channels.isNotEmpty()) {
            // Example: saved index 10 but selected index 40 differ by more than 8, so the list
            // scrolls to 37 to show the selected row with three rows above it.
            if (restoringSameCategory && screenState.scrollIndex.containsKey(AppRoute.LIVE)) {
                val index = savedIndex.coerceIn(0, channels.lastIndex)
                val offset = screenState.scrollOffset[AppRoute.LIVE]?.coerceAtLeast(0) ?: 0
                if (selectedIndex >= 0 && abs(selectedIndex - index) > 8) {
                    channelListState.scrollToItem((selectedIndex - 3).coerceAtLeast(0))
                } else {
                    channelListState.scrollToItem(index, offset)
                }
            } else if (selectedIndex >= 0) {
                channelListState.scrollToItem((selectedIndex - 3).coerceAtLeast(0))
            } else {
                channelListState.scrollToItem(0)
            }
        }
        // Recorded after loading, so the next run can tell a category switch from a reload.
        loadedCategory = selectedCategory
        selectedChannel?.let { channel ->
            catalog.cachedCurrentEpg(channel)?.let { epgListCache[channel.key] = it }
            // Resumes playback only once, only when nothing is playing, and only if the chosen
            // channel is the restored one rather than a fallback.
            if (!restoredLastPlayback && currentPlayback == null && restoreKey == channel.key) {
                restoredLastPlayback = true
                playChannel(channel)
            }
        }
    }
    // Keyed on channels and the category too, so a signal that arrives before the playing
    // channel's list has loaded is handled once it has.
    LaunchedEffect(
        restorePlayingFocusSignal,
        currentPlayback?.key,
        currentPlayback?.categoryId,
        channels,
        selectedCategory
    ) {
        // A zero signal or one already handled does nothing.
        if (restorePlayingFocusSignal <= 0 || restorePlayingFocusSignal == lastHandledRestoreSignal) {
            return@LaunchedEffect
        }
        val playing = currentPlayback?.takeIf { it.type == "live" } ?: return@LaunchedEffect
        val categoryId = playing.categoryId
        // Focus can only land if the playing channel's category is shown and loaded; otherwise the
        // effect waits for the next key change.
        if (selectedCategory != categoryId || channels.isEmpty()) return@LaunchedEffect
        val index = channels.indexOfFirst { it.key == playing.key }
        if (index < 0) return@LaunchedEffect
        selectedChannel = channels[index]
        catalog.rememberLastLiveChannel(channels[index])
        screenState.selectedCategory[AppRoute.LIVE] = categoryId
        screenState.selectedItem[AppRoute.LIVE] = playing.key
        screenState.focusedItem[AppRoute.LIVE] = playing.key
        // Waits two frames so the channel row is laid out before taking focus.
        withFrameNanos { }
        withFrameNanos { }
        // Any failure of requestFocus is swallowed, and the signal still counts as handled.
        runCatching { channelRequesters[playing.key]?.requestFocus() }
        lastHandledRestoreSignal = restorePlayingFocusSignal
    }
    // Saves every change of first visible index and offset so a later first load can restore the
    // exact position.
    LaunchedEffect(channelListState, selectedCategory) {
        snapshotFlow { channelListState.firstVisibleItemIndex to channelListState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (index, offset) ->
                screenState.scrollIndex[AppRoute.LIVE] = index
                screenState.scrollOffset[AppRoute.LIVE] = offset
            }
    }
    // Prefetch collector; restarting on a catalog revision lets it check again after a reload.
    LaunchedEffect(channelListState, selectedCategory, catalogRevision) {
        snapshotFlow { channelListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (selectedCategory == LIVE_FAVORITES_CATEGORY_ID || livePageLoading || livePageEndReached) {
                    return@collect
                }
                // Example: 400 channels and last visible index 360 gives 360 < 368, so nothing is
                // loaded yet.
                if (lastVisibleIndex < channels.size - LIVE_PAGE_PREFETCH_DISTANCE) return@collect
                livePageLoading = true
                val nextPage = liveLoadedPage + 1
                val pageItems = catalog.page("live", selectedCategory, nextPage, LIVE_PAGE_SIZE)
                // Keys already present are dropped, so an overlapping page adds only new channels.
                val knownKeys = channels.mapTo(HashSet()) { it.key }
                channels = channels + pageItems.filter { knownKeys.add(it.key) }
                // An empty page leaves the page counter unchanged, and since 0 < 200 it also ends
                // paging.
                if (pageItems.isNotEmpty()) {
                    liveLoadedPage = nextPage
                }
                livePageEndReached = pageItems.size < LIVE_PAGE_SIZE
                livePageLoading = false
            }
    }
    // Restarting per category, it applies only focus events tagged with the current category and
    // ignores late events from the previous one.
    LaunchedEffect(selectedCategory) {
        focusedChannelEvents.receiveAsFlow().collectLatest { (categoryKey, channel) ->
            if (categoryKey == selectedCategory) {
                selectedChannel = channel
            }
        }
    }
    // collectLatest cancels an unfinished schedule fetch when the selection moves on, so only the
    // settled channel's schedule is stored.
    LaunchedEffect(selectedCategory, channels) {
        snapshotFlow { selectedChannel?.key }
            .distinctUntilChanged()
            .collectLatest { key ->
                val channel = channels.firstOrNull { it.key == key } ?: return@collectLatest
                // Up to four entries, enough for the current programme and two upcoming ones.
                val schedule = catalog.scheduleEpg(provisioning, channel, limit = 4)
                epgScheduleMap[channel.key] = schedule
                // The first entry becomes the cached EPG that playChannel shows as the subtitle.
                schedule.firstOrNull()?.let { epgListCache[channel.key] = it }
            }
    }

    val selectedCategoryName = if (selectedCategory != LIVE_FAVORITES_CATEGORY_ID) {
        categories.firstOrNull { it.id == selectedCategory }?.name ?: ""
    } else {
        // In favorites the name shown is the selected channel's own category.
        selectedChannel?.let { channel -> rawCategories.firstOrNull { it.id == channel.categoryId }?.name } ?: ""
    }
    val cachedEpg = selectedChannel?.let { epgListCache[it.key] ?: catalog.cachedCurrentEpg(it) }
    val scheduleLoaded = selectedChannel?.let { epgScheduleMap.containsKey(it.key) } == true
    val schedule = selectedChannel?.let { epgScheduleMap[it.key] } ?: emptyList()
    // Read at composition time, so the current programme changes only when something recomposes.
    val now = System.currentTimeMillis()
    // The schedule entry spanning now wins; otherwise the cached entry, which may be stale, is
    // shown.
    val currentEpg = schedule.firstOrNull { it.startMs <= now && it.endMs > now } ?: cachedEpg
    val upcomingEpg = schedule.filter { it.startMs > now }.take(2)
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Screens narrower than 850dp get tighter spacing.
    val outerPadding = (if (screenWidthDp < 850) 14 else 20).dp
    val sectionGap = (if (screenWidthDp < 850) 10 else 16).dp
    val innerPadding = (if (screenWidthDp < 850) 12 else 18).dp
    // Example: 1280dp gives 230.4, clamped to 222dp; the preview gets 409.6dp, within 240 to 420.
    val categoryWidth = (screenWidthDp * 0.18f).coerceIn(150f, 222f).dp
    val previewWidth = (screenWidthDp * 0.32f).coerceIn(240f, 420f).dp

    // The rows receive the State holders, so selecting a row updates this screen's state directly.
    val categoryItem = CategoryItemContent(
        categories, categoryRequesters, topNavRequester, channelRequesters, adultAccessManager, categoryFocusVersion,
        screenState, selectedCategoryState, selectedChannelState, channelsState, pendingAdultCategory,
    )
    // The rows and the list read the same channels, as this composition saw them.
    val channelList = channels
    val channelItem = LiveItemContent(
        channelList, epgListCache, catalog, channelRequesterPool, categoryRequesters, topNavRequester ?: FocusRequester.Default,
        rawCategoriesState, selectedCategoryName, adultAccessManager, currentPlaybackState, screenState, onOpenFullscreen,
        provisioning, playerManager, focusedChannelEvents, channelFocusQueue, channelListState, previewRequester,
        selectedCategoryState, liveFavoriteKeysState, selectedChannelState, pendingAdultChannel, previewReadyState, channelsState,
    )

    ScreenBackground(backgroundUrl, scrim = Color.Transparent) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(outerPadding),
            horizontalArrangement = Arrangement.spacedBy(sectionGap)
        ) {
            Column(Modifier.width(categoryWidth).fillMaxHeight()) {
                UltraText("CATEGORIAS", color = UltraColors.muted, fontSize = 11, bold = true)
                Spacer(Modifier.height(8.dp))
                LazyColumn(
                    state = categoryListState,
                    // Up and Down step through the categories; Up past the first one leaves for the top navigation.
                    modifier = Modifier.fillMaxHeight().onPreviewKeyEvent { event ->
                        event.type == KeyEventType.KeyDown && when (event.key) {
                            // moveCategory's Boolean result decides whether the key event is
                            // consumed.
                            Key.DirectionDown -> moveCategory(categoryFocusQueue, categoryFocusVersion, categories, categoryListState, categoryRequesters, 1)
                            Key.DirectionUp -> moveCategory(categoryFocusQueue, categoryFocusVersion, categories, categoryListState, categoryRequesters, -1)
                            else -> false
                        }
                    }
                ) {
                    items(categories.size, key = { categories[it].id }) { index -> categoryItem.Item(this, index) }
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                UltraText("CANAIS", color = UltraColors.muted, fontSize = 11, bold = true)
                Spacer(Modifier.height(8.dp))
                if (channelList.isEmpty()) {
                    UltraText("Nenhum canal nesta categoria.", color = UltraColors.muted, fontSize = 13)
                } else {
                    LazyColumn(state = channelListState, modifier = Modifier.fillMaxHeight()) {
                        // Rows are keyed by channel key, which the page deduplication keeps
                        // unique.
                        items(channelList.size, key = { channelList[it].key }) { index -> channelItem(this, index) }
                    }
                }
            }
            Column(Modifier.width(previewWidth).fillMaxHeight()) {
                // The playing channel; OK on it opens fullscreen once it is ready.
                val livePlaying = currentPlayback?.type == "live"
                // LEFT from the preview returns to the selected channel's row when that row has a
                // requester.
                TvFocusableBox(
                    onClick = { if (livePlaying && previewReady) onOpenFullscreen() },
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                    focusedScale = 1f,
                    cornerRadius = 10.dp,
                    containerColor = Color.Black,
                    focusRequester = previewRequester,
                    focusLeft = channelRequesters[selectedChannel?.key],
                ) {
                    if (livePlaying) {
                        PlayerPane(playerManager.player, Modifier.fillMaxSize(), nativeFocusEnabled = false)
                        // Shown while buffering or before the first ready state, and hidden on
                        // failure, where the failure overlay takes over.
                        PlayerBufferingOverlay(
                            failure == null && (buffering || !previewReady),
                            message = if (recovering) recoveryMessage else "Carregando canal...",
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                UltraText(selectedChannel?.title ?: "Selecione um canal", fontSize = 18, bold = true, maxLines = 2)
                Spacer(Modifier.height(4.dp))
                UltraText(listOf(selectedCategoryName, "AO VIVO • OK para tela cheia").filter { it.isNotBlank() }.joinToString(" • "), color = UltraColors.muted, fontSize = 10)
                Spacer(Modifier.height(12.dp))
                // Without a current programme, the text tells a load in progress from one that found nothing.
                currentEpg?.let { EpgBlock("AGORA", it, Color.White, UltraColors.muted, 3) }
                    ?: UltraText(if (selectedChannel != null && !scheduleLoaded) "Carregando programação..." else "EPG não disponível", color = UltraColors.muted, fontSize = 10)
                if (upcomingEpg.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    UltraText("PRÓXIMOS", color = UltraColors.muted, fontSize = 11, bold = true)
                    Spacer(Modifier.height(6.dp))
                    upcomingEpg.forEach { program ->
                        UpcomingEpgRow(program)
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
    }
    // Drawn after the background so it sits on top of the whole screen.
    PlayerFailureOverlay(failure, { playerManager.retry() }, { playerManager.stop() })
    // The PIN opens a locked adult category or plays a locked adult channel.
    if (pendingAdultChannel.value != null || pendingAdultCategory.value != null) {
        // On success the category is applied before the channel is played, and both pending values
        // are cleared on either outcome.
        AdultPinDialog(
            adultAccessManager,
            onDismiss = {
                pendingAdultChannel.value = null
                pendingAdultCategory.value = null
            },
            onGranted = {
                pendingAdultCategory.value?.let { selectedCategory = it.id }
                pendingAdultChannel.value?.let { playChannel(it) }
                pendingAdultChannel.value = null
                pendingAdultCategory.value = null
            },
        )
    }
}
