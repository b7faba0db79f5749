/*
 * Handles key-down presses on the fullscreen live player and returns true when it consumes one.
 * Back is always consumed and goes to handleBack. Once a player failure message is set, every
 * other key is left unconsumed. With no channel guide and no overlay panel open, channel keys and,
 * while the controls are hidden, left/right arrows call switchChannel with a step of +1 or -1.
 * After that, LivePlayerInputPolicy decides when controls cannot be shown, and otherwise
 * center/Enter with the controls hidden opens the guide at the playing channel.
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
 * Implements the (KeyEvent) -> Boolean function type, so the instance itself can serve as the key
 * callback. It keeps no state of its own, only references to the caller's state holders, which it
 * and the helper functions read and write.
 */
internal class LiveFullscreenKeyHandler(
    private val canShowPlayerControls: Boolean,
    private val onClose: () -> Unit,
    private val channelGuideVisibleState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val controlsVisibleState: MutableState<Boolean>,
    private val interactionTickState: MutableIntState,
    private val scheduleRequester: FocusRequester,
    private val overlayPanelState: MutableState<LiveOverlayPanel>,
    private val playerFailureState: State<String?>,
    private val channelTitleVisibleState: MutableState<Boolean>,
    private val channelsState: MutableState<List<CatalogItemEntity>>,
    private val currentPlaybackState: State<PlaybackTarget?>,
    private val screenState: ScreenStateStore,
    private val catalog: CatalogRepository,
    private val provisioning: IptvProvisioning,
    private val playerManager: PlayerManager,
    private val selectedCategoryState: MutableState<String>,
    private val playerReadyState: MutableState<Boolean>,
    private val guideEpg: SnapshotStateMap<String, EpgNow?>,
    private val guideEpgLoadingState: SnapshotStateMap<String, Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so each press is handled once, on its down
        // event.
        if (event.type != KeyEventType.KeyDown) return false
        // Back is checked before the failure check, so it still closes or backs out after playback
        // has failed.
        if (event.key == Key.Back) {
            handleBack(onClose, channelGuideVisibleState, canShowPlayerControls, scope, controlsVisibleState, interactionTickState, scheduleRequester, overlayPanelState)
            return true
        }
        // While a failure message is present, all keys except Back pass through unconsumed.
        if (playerFailureState.value != null) return false

        // Zapping is allowed only when neither the channel guide nor any overlay panel is open.
        if (!channelGuideVisibleState.value && overlayPanelState.value == LiveOverlayPanel.NONE) {
            when (event.key) {
                // Channel Up hides the controls and the channel title first, then steps forward by
                // +1.
                Key.ChannelUp -> {
                    controlsVisibleState.value = false
                    channelTitleVisibleState.value = false
                    switchChannel(
                        channelsState, currentPlaybackState, screenState, catalog, provisioning, playerManager,
                        channelTitleVisibleState, selectedCategoryState, playerReadyState,
                        controlsVisibleState, canShowPlayerControls, scope, interactionTickState,
                        scheduleRequester, 1
                    )
                    return true
                }

                // Channel Down does the same, but with a step of -1.
                Key.ChannelDown -> {
                    controlsVisibleState.value = false
                    channelTitleVisibleState.value = false
                    switchChannel(
                        channelsState, currentPlaybackState, screenState, catalog, provisioning, playerManager,
                        channelTitleVisibleState, selectedCategoryState, playerReadyState,
                        controlsVisibleState, canShowPlayerControls, scope, interactionTickState,
                        scheduleRequester, -1
                    )
                    return true
                }

                // Left zaps to the previous channel (-1), but only while the controls are hidden.
                // When the controls are visible the arrow is not matched here and ends up
                // returning false.
                Key.DirectionLeft -> if (!controlsVisibleState.value) {
                    channelTitleVisibleState.value = false
                    switchChannel(
                        channelsState, currentPlaybackState, screenState, catalog, provisioning, playerManager,
                        channelTitleVisibleState, selectedCategoryState, playerReadyState,
                        controlsVisibleState, canShowPlayerControls, scope, interactionTickState,
                        scheduleRequester, -1
                    )
                    return true
                }

                // Right mirrors Left with a step of +1. Neither arrow resets controlsVisibleState,
                // because this branch already requires the controls to be hidden.
                Key.DirectionRight -> if (!controlsVisibleState.value) {
                    channelTitleVisibleState.value = false
                    switchChannel(
                        channelsState, currentPlaybackState, screenState, catalog, provisioning, playerManager,
                        channelTitleVisibleState, selectedCategoryState, playerReadyState,
                        controlsVisibleState, canShowPlayerControls, scope, interactionTickState,
                        scheduleRequester, 1
                    )
                    return true
                }

                else -> Unit
            }
        }

        // In the mode where controls cannot be shown, the native key code decides consumption.
        // This check comes before the center/Enter one, so in that mode the guide is never opened
        // from here.
        if (!canShowPlayerControls && !channelGuideVisibleState.value && overlayPanelState.value == LiveOverlayPanel.NONE)
            return LivePlayerInputPolicy.consumeDuringBuffer(event.nativeKeyEvent.keyCode)

        // Center or Enter opens the guide only when nothing is open and the controls are hidden.
        if (!channelGuideVisibleState.value && overlayPanelState.value == LiveOverlayPanel.NONE && (event.key == Key.DirectionCenter || event.key == Key.Enter) && !controlsVisibleState.value) {
            openChannelGuideAtPlayingChannel(
                scope, currentPlaybackState, overlayPanelState, channelTitleVisibleState, controlsVisibleState,
                screenState, catalog, guideEpg, guideEpgLoadingState,
                selectedCategoryState, channelsState, channelGuideVisibleState
            )
            return true
        }

        // Any remaining key is left for other handlers.
        return false
    }
}
