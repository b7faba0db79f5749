/*
 * Maps remote-control key presses during fullscreen live playback to actions. Center or Enter
 * opens the channel guide at the playing channel, Left and Right switch channel in opposite steps,
 * and Up or Down show the live options. The handler keeps every Compose state, repository and
 * manager that these helpers need, so a single instance built with them can serve as a key-event
 * callback. Only key-down events are acted on. Handled keys return true, and any other key returns
 * false so that it can be processed elsewhere.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Every constructor value is passed as it is to the helper functions below. The mutable states are
 * the same objects the screen reads, so whatever the helpers write to them is what the UI then
 * shows.
 */
private class LiveFullscreenKeyHandler(
    private val scope: CoroutineScope,
    private val currentPlayback: State<PlaybackTarget?>,
    private val overlayPanel: MutableState<LiveOverlayPanel>,
    private val channelTitleVisible: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val screenState: ScreenStateStore,
    private val catalog: CatalogRepository,
    private val guideEpg: SnapshotStateMap<String, EpgNow?>,
    private val guideEpgLoading: SnapshotStateMap<String, Boolean>,
    private val selectedCategory: MutableState<String?>,
    private val channels: MutableState<List<CatalogItemEntity>>,
    private val channelGuideVisible: MutableState<Boolean>,
    private val provisioning: IptvProvisioning,
    private val playerManager: PlayerManager,
    private val playerReady: MutableState<Boolean>,
    private val canShowPlayerControls: Boolean,
    private val interactionTick: MutableIntState,
    private val scheduleRequester: FocusRequester,
) {
    fun onKeyEvent(event: KeyEvent): Boolean {
        // Key-up and unknown event types are never consumed, so a press acts on its down event
        // alone and does not fire a second time on release.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // Center and Enter share one branch. The key is reported as handled whatever
            // openChannelGuideAtPlayingChannel ends up doing.
            Key.DirectionCenter, Key.Enter -> {
                openChannelGuideAtPlayingChannel(
                    scope = scope,
                    currentPlayback = currentPlayback,
                    overlayPanel = overlayPanel,
                    channelTitleVisible = channelTitleVisible,
                    controlsVisible = controlsVisible,
                    screenState = screenState,
                    catalog = catalog,
                    guideEpg = guideEpg,
                    guideEpgLoading = guideEpgLoading,
                    selectedCategory = selectedCategory,
                    channels = channels,
                    channelGuideVisible = channelGuideVisible,
                )
                true
            }
            Key.DirectionLeft -> {
                // Clears the title flag before switchChannel runs with that same state object, so
                // the switch always starts with the title hidden.
                channelTitleVisible.value = false
                switchChannel(
                    channels = channels,
                    currentPlayback = currentPlayback,
                    screenState = screenState,
                    catalog = catalog,
                    provisioning = provisioning,
                    playerManager = playerManager,
                    channelTitleVisible = channelTitleVisible,
                    selectedCategory = selectedCategory,
                    playerReady = playerReady,
                    controlsVisible = controlsVisible,
                    canShowPlayerControls = canShowPlayerControls,
                    scope = scope,
                    interactionTick = interactionTick,
                    scheduleRequester = scheduleRequester,
                    step = -1,
                )
                true
            }
            Key.DirectionRight -> {
                // Mirrors the Left branch: the title is hidden first, then switchChannel is called
                // with step 1.
                channelTitleVisible.value = false
                switchChannel(
                    channels = channels,
                    currentPlayback = currentPlayback,
                    screenState = screenState,
                    catalog = catalog,
                    provisioning = provisioning,
                    playerManager = playerManager,
                    channelTitleVisible = channelTitleVisible,
                    selectedCategory = selectedCategory,
                    playerReady = playerReady,
                    controlsVisible = controlsVisible,
                    canShowPlayerControls = canShowPlayerControls,
                    scope = scope,
                    interactionTick = interactionTick,
                    scheduleRequester = scheduleRequester,
                    step = 1,
                )
                true
            }
            Key.DirectionUp, Key.DirectionDown -> {
                // Up and Down behave identically. canShowPlayerControls goes to showLiveOptions,
                // while this branch still consumes the key when that flag is false.
                showLiveOptions(
                    canShowPlayerControls = canShowPlayerControls,
                    scope = scope,
                    controlsVisible = controlsVisible,
                    interactionTick = interactionTick,
                    scheduleRequester = scheduleRequester,
                )
                true
            }
            else -> false
        }
    }
}
