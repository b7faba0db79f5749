/*
 * Copies ExoPlayer callbacks into Compose state that drives the VOD overlay. The play-request and
 * playing flags are mirrored as they change. When playback stops because playWhenReady turned
 * false, it also checks that no seek is pending, no panel is open, playback has not ended and no
 * failure is recorded. Only then does it show the controls with focus on play and restart the
 * resume-frame capture. Playback-state changes publish readiness, an end counter, duration and
 * position.
 */
package br.com.torrevia.iptv.feature.player

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class VodPlayerListener(
    private val playRequested: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val isPlayingState: MutableState<Boolean>,
    private val pendingSeekMs: MutableState<Long?>,
    private val panel: MutableState<VodOverlayPanel>,
    private val playerFailure: State<String?>,
    private val canShowPlayerControls: Boolean,
    private val distributedPlayerView: MutableState<PlayerView?>,
    private val titleOnlyVisible: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
    private val playRequester: FocusRequester,
    private val closingVod: MutableState<Boolean>,
    private val resumeCaptureJob: MutableState<Job?>,
    private val catalog: CatalogRepository,
    private val playback: PlaybackTarget,
    private val playbackEndedTick: MutableIntState,
    private val playerReady: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val positionMs: MutableLongState
) : Player.Listener {
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // This tracks the requested play state, which is separate from isPlaying because isPlaying
        // also depends on buffering and readiness.
        playRequested.value = playWhenReady
    }
    override fun onIsPlayingChanged(nowPlaying: Boolean) {
        isPlayingState.value = nowPlaying
        // This matches only a pause. For example, playback stalling to buffer leaves playWhenReady
        // true, so it does not bring up the controls.
        val playBlocked =
            !nowPlaying &&
                !player.playWhenReady &&
                pendingSeekMs.value == null &&
                panel.value == VodOverlayPanel.NONE &&
                player.playbackState != Player.STATE_ENDED &&
                playerFailure.value == null
        if (playBlocked) {
            showControlsAndFocusPlay(
                canShowPlayerControls = canShowPlayerControls,
                scope = scope,
                distributedPlayerView = distributedPlayerView,
                titleOnlyVisible = titleOnlyVisible,
                controlsVisible = controlsVisible,
                interactionTick = interactionTick,
                playRequester = playRequester
            )
            // No capture is started while the screen is closing. Any earlier capture job is
            // cancelled first, so at most one capture job runs at a time.
            if (!closingVod.value) {
                resumeCaptureJob.value?.cancel()
                resumeCaptureJob.value = scope.launch {
                    captureResumeFrame(
                        player = player,
                        catalog = catalog,
                        playback = playback,
                        pendingSeekMs = pendingSeekMs,
                        distributedPlayerView = distributedPlayerView
                    )
                }
            }
        }
    }
    override fun onPlaybackStateChanged(playbackState: Int) {
        // STATE_ENDED also counts as ready, so the duration and position are still refreshed when
        // playback finishes.
        val ready = playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED
        val playerIsPlaying = player.isPlaying
        val pos = player.currentPosition
        val seek = pendingSeekMs.value
        Log.d(
            "VodLifecycle",
            "STATE=$playbackState playing=$playerIsPlaying pos=$pos pending=${seek ?: -1L}"
        )
        if (playbackState == Player.STATE_ENDED) {
            // The counter is incremented rather than set to a flag, so every end yields a new
            // value, even when playback ends several times in a row.
            playbackEndedTick.value += 1
        }
        playerReady.value = ready
        if (ready) {
            durationMs.value = validDuration(player.duration)
            // A negative position is clamped to zero before it is published.
            positionMs.value = player.currentPosition.coerceAtLeast(0L)
        }
    }
}
