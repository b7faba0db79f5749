/*
 * Routes remote-control key codes for the fullscreen live player into channel zapping, guide
 * opening, play/pause and the options row, and lays out the video overlay. The key handler checks
 * in a fixed order: Back first, then whether a settings screen or overlay panel owns input, then
 * channel changes, then a buffering gate, and only then guide, media and option keys. All UI state
 * arrives as Compose state holders owned by the caller. Each branch changes that shared state in
 * place and passes the same holders on to helpers such as switchChannel and
 * openChannelGuideAtPlayingChannel. The overlay composable only sizes a full-screen box and
 * forwards its state to the content composable.
 */
package br.com.torrevia.iptv.feature.live

import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository

// Remote-control key handling for the fullscreen live player; returns true when the key is consumed.
private fun onLivePlayerKey(
    isReady: Boolean,
    player: androidx.media3.exoplayer.ExoPlayer,
    onBack: () -> Unit,
    settingsOpen: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    optionsVisible: MutableState<Boolean>,
    optionIndex: MutableIntState,
    playerFocus: FocusRequester,
    overlayPanel: MutableState<LiveOverlayPanel>,
    channelIndex: MutableState<Int>,
    channels: State<List<CatalogLiveChannel>>,
    store: ScreenStateStore,
    repository: CatalogRepository,
    provisioning: IptvProvisioning,
    manager: PlayerManager,
    channelNumber: MutableState<String?>,
    programTitle: MutableState<String?>,
    errorShown: MutableState<String?>,
    epgNowByChannel: SnapshotStateMap<String, String>,
    epgNextByChannel: SnapshotStateMap<String, String>,
    keyCode: Int,
): Boolean {
    // Back is checked before any panel or readiness test, so it is consumed in every state.
    // handleBack receives the settings, options, focus and overlay state along with onBack.
    if (keyCode == Key.Back.nativeKeyCode) {
        handleBack(onBack, settingsOpen, isReady, scope, optionsVisible, optionIndex, playerFocus, overlayPanel)
        return true
    }
    // While settings or an overlay panel is showing, returning false leaves the key to that
    // panel's own handling, so zapping and guide keys never act behind it.
    if (settingsOpen.value || overlayPanel.value != LiveOverlayPanel.NONE) return false
    // Channel changes sit before the isReady gate, so zapping still works while a stream is
    // buffering. Left and Channel Down pass a delta of -1, and Right and Channel Up pass +1. The
    // options row is hidden before each switch.
    when (keyCode) {
        Key.DirectionLeft.nativeKeyCode -> {
            optionsVisible.value = false
            switchChannel(channelIndex, channels, store, repository, provisioning, manager, channelNumber, programTitle, errorShown, optionsVisible, isReady, scope, optionIndex, playerFocus, -1)
            return true
        }
        Key.DirectionRight.nativeKeyCode -> {
            optionsVisible.value = false
            switchChannel(channelIndex, channels, store, repository, provisioning, manager, channelNumber, programTitle, errorShown, optionsVisible, isReady, scope, optionIndex, playerFocus, 1)
            return true
        }
        KeyEvent.KEYCODE_CHANNEL_UP -> {
            optionsVisible.value = false
            switchChannel(channelIndex, channels, store, repository, provisioning, manager, channelNumber, programTitle, errorShown, optionsVisible, isReady, scope, optionIndex, playerFocus, 1)
            return true
        }
        KeyEvent.KEYCODE_CHANNEL_DOWN -> {
            optionsVisible.value = false
            switchChannel(channelIndex, channels, store, repository, provisioning, manager, channelNumber, programTitle, errorShown, optionsVisible, isReady, scope, optionIndex, playerFocus, -1)
            return true
        }
    }
    // Until playback is ready, LivePlayerInputPolicy alone decides whether a remaining key is
    // swallowed or passed on, and none of the branches below run.
    if (!isReady) return LivePlayerInputPolicy.consumeDuringBuffer(keyCode)
    when (keyCode) {
        // Guide, Menu and the Enter, centre and numpad Enter keys all open the same channel guide,
        // positioned at the channel now playing.
        KeyEvent.KEYCODE_GUIDE -> {
            openChannelGuideAtPlayingChannel(scope, channels, overlayPanel, channelNumber, optionsVisible, store, repository, epgNowByChannel, epgNextByChannel, programTitle, channelIndex, settingsOpen)
            return true
        }
        KeyEvent.KEYCODE_MENU -> {
            openChannelGuideAtPlayingChannel(scope, channels, overlayPanel, channelNumber, optionsVisible, store, repository, epgNowByChannel, epgNextByChannel, programTitle, channelIndex, settingsOpen)
            return true
        }
        Key.Enter.nativeKeyCode, Key.DirectionCenter.nativeKeyCode, Key.NumPadEnter.nativeKeyCode -> {
            openChannelGuideAtPlayingChannel(scope, channels, overlayPanel, channelNumber, optionsVisible, store, repository, epgNowByChannel, epgNextByChannel, programTitle, channelIndex, settingsOpen)
            return true
        }
        in setOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE) -> {
            // Play and Pause set the state directly. The combined key toggles on playWhenReady
            // rather than on whether frames are moving, so a stalled stream that still has
            // playWhenReady set is paused.
            when (keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY -> player.play()
                KeyEvent.KEYCODE_MEDIA_PAUSE -> player.pause()
                else -> if (player.playWhenReady) player.pause() else player.play()
            }
            // After any of the three media keys, the options row is shown as well.
            showLiveOptions(isReady, scope, optionsVisible, optionIndex, playerFocus)
            return true
        }
    }
    // Up or Down only opens the options row while it is hidden. Once it is visible, these keys
    // fall through to return false and are left for other handlers.
    if (!optionsVisible.value && keyCode in setOf(Key.DirectionUp.nativeKeyCode, Key.DirectionDown.nativeKeyCode)) {
        showLiveOptions(isReady, scope, optionsVisible, optionIndex, playerFocus)
        return true
    }
    // Keys not matched above return false, so parent or system handlers still receive them.
    return false
}

/**
 * Retries whatever stream the PlayerManager currently holds, without touching channel index,
 * overlay or focus state.
 */
private fun retryLivePlayback(manager: PlayerManager) {
    manager.retryCurrent()
}

@Composable
private fun AnimatedVisibilityScope.liveVideoOverlay(
    isReady: Boolean,
    player: androidx.media3.exoplayer.ExoPlayer,
    currentProgram: EpgNow?,
    nextProgram: EpgNow?,
    playerFocus: FocusRequester,
    guideFocus: FocusRequester,
    onBack: () -> Unit,
    optionsFocus: FocusRequester,
    settingsFocus: FocusRequester,
    settingsOpen: MutableState<Boolean>,
    optionsVisible: MutableState<Boolean>,
    optionIndex: MutableIntState,
    channels: State<List<CatalogLiveChannel>>,
    categoryFocus: FocusRequester,
    channelFocus: FocusRequester,
    overlayFocus: FocusRequester,
    channelIndex: MutableState<Int>,
    channelsByGroup: State<Map<String, List<CatalogLiveChannel>>>,
    repository: CatalogRepository,
    channelNumber: MutableState<String?>,
    programTitle: MutableState<String?>,
    errorShown: MutableState<String?>,
    guideIndex: MutableIntState,
    epgLoading: MutableState<Boolean>,
    guideVisible: MutableState<Boolean>,
) {
    // The BoxWithConstraints scope, passed last as this, gives liveVideoOverlayContent the
    // full-screen constraints. The AnimatedVisibilityScope receiver stays available to it as an
    // implicit receiver.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        liveVideoOverlayContent(
            isReady,
            player,
            currentProgram,
            nextProgram,
            playerFocus,
            guideFocus,
            onBack,
            optionsFocus,
            settingsFocus,
            settingsOpen,
            optionsVisible,
            optionIndex,
            channels,
            categoryFocus,
            channelFocus,
            overlayFocus,
            channelIndex,
            channelsByGroup,
            repository,
            channelNumber,
            programTitle,
            errorShown,
            guideIndex,
            epgLoading,
            guideVisible,
            this,
        )
    }
}
