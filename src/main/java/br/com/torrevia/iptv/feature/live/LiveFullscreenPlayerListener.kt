package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks

/**
 * Mirrors player callbacks into Compose state so the fullscreen UI recomposes. Each callback only
 * writes state and never calls back into the player.
 */
internal class LiveFullscreenPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val playerReadyState: MutableState<Boolean>,
    private val controlsVisibleState: MutableState<Boolean>,
    private val channelTitleVisibleState: MutableState<Boolean>,
    private val overlayPanelState: MutableState<LiveOverlayPanel>,
    private val channelGuideVisibleState: MutableState<Boolean>,
    private val trackRevisionState: MutableIntState
) : Player.Listener {
    override fun onIsPlayingChanged(value: Boolean) {
        isPlayingState.value = value
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Ready only once playback is in STATE_READY or STATE_ENDED.
        playerReadyState.value = playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED
        if (!playerReadyState.value) {
            // While not ready, hide the controls, channel title, overlay panel and channel guide.
            controlsVisibleState.value = false
            channelTitleVisibleState.value = false
            overlayPanelState.value = LiveOverlayPanel.NONE
            channelGuideVisibleState.value = false
        } else {
            // Once ready, keep the controls hidden and show the channel title.
            controlsVisibleState.value = false
            channelTitleVisibleState.value = true
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Only the change matters, not the number. Bumping the counter makes readers re-query
        // tracks after any track change, since the Tracks object itself is not kept.
        trackRevisionState.intValue += 1
    }
}
