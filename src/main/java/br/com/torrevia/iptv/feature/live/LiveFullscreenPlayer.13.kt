/*
 * Supplies the helpers behind the live player's channel guide overlay and its control and info
 * panels. Two focus helpers find the selected category or channel (or the first one) and launch a
 * coroutine that scrolls to that row and focuses it. Two LazyListScope emitters build the rows and
 * link each one to a D-pad focus queue and to FocusRequesters looked up by category id or channel
 * key. Both emitters read these maps with getValue, so every listed id and key must already have
 * an entry before the rows are composed. The rest are composable wrappers that pass their
 * arguments through, a dispose hook that cancels both focus queues, one-line state readers and
 * writers, and small math helpers.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.common.Format
import androidx.media3.common.Tracks
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

// Focuses the selected category, or the first one when the selection is not in the list.
private fun liveGuideOverlayFocusCategories(
    categories: List<CategoryEntity>,
    scope: kotlinx.coroutines.CoroutineScope,
    selectedId: String,
    listState: androidx.compose.foundation.lazy.LazyListState,
    categoryRequesters: Map<String, FocusRequester>,
) {
    // indexOfFirst returns -1 on a miss, and takeIf turns that into null so the fallback is 0. For
    // ids [a, b, c], "b" gives 1 and "z" gives 0. For an empty list, index is 0 but getOrNull
    // gives null.
    val index = categories.indexOfFirst { it.id == selectedId }.takeIf { it >= 0 } ?: 0
    val categoryId = categories.getOrNull(index)?.id
    // Focusing runs later on the given scope, not before this returns. A missing map entry is
    // passed on as a null requester.
    if (categoryId != null) scope.launch { DpadNavigation.focusListItem(listState, index, categoryRequesters[categoryId]) }
}

// Focuses the selected channel, or the first one when the selection is not in the list.
private fun liveGuideOverlayFocusChannels(
    channels: List<CatalogItemEntity>,
    scope: kotlinx.coroutines.CoroutineScope,
    selectedKey: String,
    listState: androidx.compose.foundation.lazy.LazyListState,
    channelRequesters: Map<String, FocusRequester>,
) {
    // Matches on the channel key, the same key used in channelRequesters.
    val index = channels.indexOfFirst { it.key == selectedKey }.takeIf { it >= 0 } ?: 0
    val key = channels.getOrNull(index)?.key
    if (key != null) scope.launch { DpadNavigation.focusListItem(listState, index, channelRequesters[key]) }
}

/**
 * Emits one OverlayItem per category and marks it selected when its id equals selectedId. Pressing
 * right moves to the selected channel's requester, or to the first channel's requester when no
 * channel is selected.
 */
private fun LazyListScope.liveGuideOverlayCategoryItems(
    categories: List<CategoryEntity>,
    selectedId: String,
    categoryRequesters: Map<String, FocusRequester>,
    channelRequesters: Map<String, FocusRequester>,
    selectedChannelId: String?,
    channels: List<CatalogItemEntity>,
    onCategoryClick: (CategoryEntity) -> Unit,
    queue: DpadFocusQueue,
    listState: androidx.compose.foundation.lazy.LazyListState,
) {
    // The lazy item key is category.key, while the focus link and requester lookup use
    // category.id. Compose requires the keys to be unique within the list. If there are no
    // channels and nothing is selected, the right target is looked up under "".
    itemsIndexed(categories, key = { _, category -> category.key }) { _, category ->
        OverlayItem(
            label = category.name,
            selected = category.id == selectedId,
            modifier = Modifier
                .then(liveGuideFocusLinkModifier(queue, category.id, listState))
                .focusRequester(categoryRequesters.getValue(category.id)),
            onClick = { onCategoryClick(category) },
            rightFocusRequester = channelRequesters[selectedChannelId ?: channels.firstOrNull()?.key ?: ""],
        )
    }
}

/**
 * Emits one LiveGuideRow per channel. When a row gains focus it scrolls to itself and reports the
 * focus, which lets the caller follow the highlighted channel.
 */
private fun LazyListScope.liveGuideOverlayChannelItems(
    channels: List<CatalogItemEntity>,
    selectedId: String,
    categoryRequesters: Map<String, FocusRequester>,
    channelRequesters: Map<String, FocusRequester>,
    selectedChannelId: String,
    categories: List<CategoryEntity>,
    onChannelClick: (CatalogItemEntity) -> Unit,
    queue: DpadFocusQueue,
    listState: androidx.compose.foundation.lazy.LazyListState,
    scope: kotlinx.coroutines.CoroutineScope,
    onChannelFocus: (CatalogItemEntity) -> Unit,
    scrollRequesters: Map<String, FocusRequester>,
    favorites: Set<String>,
) {
    itemsIndexed(channels, key = { _, channel -> channel.key }) { index, channel ->
            val categoryFallback = categories.firstOrNull { it.id == selectedId }
            val selected = channel.key == selectedChannelId
            // The displayed number is the row's 1-based position in the current list. The first
            // row shows "1", and numbers shift whenever the list changes.
            val number = (index + 1).toString()
            // On focus, the index is found again by key, and scrolling uses scrollRequesters, not
            // channelRequesters. onChannelFocus is called right away, without waiting for the
            // scroll. channelRequesters.getValue throws if this channel's key has no entry.
            LiveGuideRow(channel = channel, number = number, selected = selected, isBookmarked = channel.key in favorites, categoryFallback = categoryFallback, modifier = Modifier.then(liveGuideFocusLinkModifier(queue, channel.key, listState)).onFocusChanged { if (it.isFocused) { scope.launch { DpadNavigation.focusListItem(listState, channels.indexOfFirst { item -> item.key == channel.key }, scrollRequesters[channel.key]) }; onChannelFocus(channel) } }.focusRequester(channelRequesters.getValue(channel.key)), onClick = { onChannelClick(channel) })
    }
}

/**
 * This and liveInfoPanelAltContent make the same call, passing all four arguments unchanged.
 */
@Composable
private fun liveInfoPanelContent(channelName: String, channel: EpgNow?, next: EpgNow?, logoHeight: Float) {
    LiveInfoPanel(channelName, channel, next, logoHeight)
}

@Composable
private fun liveInfoPanelAltContent(channelName: String, channel: EpgNow?, next: EpgNow?, logoHeight: Float) {
    LiveInfoPanel(channelName, channel, next, logoHeight)
}

/**
 * The flag epgRequiresUpgrade goes to LiveSchedulePanel as is. Nothing here filters or reorders
 * the epg list.
 */
@Composable
private fun liveSchedulePanelContent(epg: List<EpgNow>, nextEpg: EpgNow?, epgRequiresUpgrade: Boolean, logoHeight: Float) {
    LiveSchedulePanel(epg, nextEpg, epgRequiresUpgrade, logoHeight)
}

@Composable
private fun liveEpgProgressContent(epg: EpgNow, playbackPositionMs: Long, logoHeight: Float) {
    LiveEpgProgress(epg, playbackPositionMs, logoHeight)
}

/**
 * The four requesters and the pointer requester are forwarded in order. Callers must keep the same
 * argument order as LivePillControl.
 */
@Composable
private fun livePillControlContent(label: String, pointerRequester: FocusRequester, schedulerRequester: FocusRequester, audioRequester: FocusRequester, subtitleRequester: FocusRequester, volumeRequester: FocusRequester, logoHeight: Float, onClick: () -> Unit, isDucked: Boolean, onFocused: () -> Unit) {
    LivePillControl(label, pointerRequester, schedulerRequester, audioRequester, subtitleRequester, volumeRequester, logoHeight, onClick, isDucked, onFocused)
}

/**
 * Pass the four direction requesters as up, down, left and right. Swapping them changes D-pad
 * movement without any compile error.
 */
@Composable
private fun liveCircleControlContent(symbol: String, size: Dp, requester: FocusRequester, onClick: () -> Unit, keyCode: Int, up: FocusRequester, down: FocusRequester, left: FocusRequester, right: FocusRequester, enabled: Boolean, disablePointerFocus: Boolean, onFocused: () -> Unit) {
    LiveCircleControl(symbol, size, requester, onClick, keyCode, up, down, left, right, enabled, disablePointerFocus, onFocused)
}

/**
 * The same requester maps passed here are the ones the item emitters read with getValue.
 */
@Composable
private fun liveGuideOverlayContent(categories: List<CategoryEntity>, selectedCategoryId: String, channels: List<CatalogItemEntity>, selectedChannelId: String, categoriesLazyListState: androidx.compose.foundation.lazy.LazyListState, focusRequester: FocusRequester, categoryRequesters: Map<String, FocusRequester>, channelRequesters: Map<String, FocusRequester>, favorites: Set<String>, onCategorySelected: (CategoryEntity) -> Unit, onChannelSelected: (CatalogItemEntity) -> Unit, onChannelFocused: (CatalogItemEntity) -> Unit) {
    LiveGuideOverlay(categories, selectedCategoryId, channels, selectedChannelId, categoriesLazyListState, focusRequester, categoryRequesters, channelRequesters, favorites, onCategorySelected, onChannelSelected, onChannelFocused)
}

@Composable
private fun liveFullscreenPlayerContent(repository: CatalogRepository, provisioningProfile: IptvProvisioning, player: PlayerManager, dashboardState: ScreenStateStore, userState: AdultAccessManager, onOpenPlayerSettings: () -> Unit) {
    LiveFullscreenPlayer(repository, provisioningProfile, player, dashboardState, userState, onOpenPlayerSettings)
}

/**
 * Gives a DisposableEffect its cleanup. The category queue is cancelled first, then the channel
 * queue, whenever the effect leaves composition or restarts because its keys changed.
 */
private fun DisposableEffectScope.liveGuideOverlayDisposable(
    categoryFocusQueue: DpadFocusQueue,
    channelFocusQueue: DpadFocusQueue,
): DisposableEffectResult {
    return onDispose {
        categoryFocusQueue.cancel()
        channelFocusQueue.cancel()
    }
}

/**
 * Like the readers below, this returns state.value. Calling it during composition records a read,
 * so the caller recomposes when the value changes.
 */
private fun playbackTargetState(state: androidx.compose.runtime.State<br.com.torrevia.iptv.core.model.PlaybackTarget?>): br.com.torrevia.iptv.core.model.PlaybackTarget? = state.value

private fun readText(state: androidx.compose.runtime.State<String>): String = state.value

private fun readLabel(state: androidx.compose.runtime.State<String>): String = state.value

private fun readFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun readSwitch(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value

private fun readCategories(state: androidx.compose.runtime.State<List<CategoryEntity>>): List<CategoryEntity> = state.value

private fun readChannel(state: androidx.compose.runtime.State<CatalogItemEntity?>): CatalogItemEntity? = state.value

private fun readFavorites(state: androidx.compose.runtime.State<Set<String>>): Set<String> = state.value

/**
 * Assigning the value invalidates every composition that read it through the readers above.
 */
private fun writeText(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun writeItems(state: androidx.compose.runtime.MutableState<List<CatalogItemEntity>>, value: List<CatalogItemEntity>) {
    state.value = value
}

private fun writeEpg(state: androidx.compose.runtime.MutableState<List<EpgNow>>, value: List<EpgNow>) {
    state.value = value
}

private fun writePanel(state: androidx.compose.runtime.MutableState<LiveOverlayPanel>, value: LiveOverlayPanel) {
    state.value = value
}

/**
 * MutableIntState stores the value without boxing. Callers must pass a valid index, because no
 * check is made here.
 */
private fun writeSelectedIndex(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeFocusIndex(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Writes the raw Long. The unit is decided by the caller.
 */
private fun writeTimestamp(state: androidx.compose.runtime.MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Wraps any Int into 0 until size. For example, -1 with size 5 gives -1 % 5 = -1, then 4, and 7
 * gives 2. A size of zero or less returns 0 before % runs, because Int % 0 would throw
 * ArithmeticException.
 */
private fun Int.floorMod(size: Int): Int {
    if (size <= 0) return 0
    val m = this % size
    return if (m < 0) m + size else m
}

/**
 * Scales a base size by logoHeight. For example, 12f with logoHeight 1.5 gives 18.dp.
 */
private fun scaledDp(logoHeight: Float, value: Float) = (value * logoHeight).dp
