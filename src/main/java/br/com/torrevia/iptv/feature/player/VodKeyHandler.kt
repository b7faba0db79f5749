/*
 * Routes key events for the player through a fixed sequence of checks over shared Compose state.
 * While the seek bar holds its focus lock, Left and Right drive hold-to-seek and their release
 * commits the pending seek. Any other key under the lock commits the seek, drops the lock and
 * falls through. Back closes an open overlay panel, or closes the video when no panel is open.
 * Remaining key downs either start a 5-second preview seek from hidden controls or only register
 * an interaction. Helpers do the actual work, and this class decides which one runs and whether
 * the event is consumed.
 */
package br.com.torrevia.iptv.feature.player

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * All state is owned by the caller. The handler holds references and writes through them, so
 * composables reading the same holders see its changes. The four rootSeek* holders are never read
 * here; they are only passed to handleRootSeekHold, resetRootSeekHold and safeCloseVod.
 */
internal class VodKeyHandler(
    private val canShowPlayerControls: Boolean,
    private val controlsVisible: MutableState<Boolean>,
    private val panel: MutableState<VodOverlayPanel>,
    private val seekBarFocusLock: MutableState<Boolean>,
    private val rootSeekDirection: MutableIntState,
    private val rootSeekLastEventAt: MutableLongState,
    private val rootSeekHoldStartedAt: MutableLongState,
    private val rootSeekLastAppliedAt: MutableLongState,
    private val player: ExoPlayer,
    private val pendingSeekMs: MutableState<Long?>,
    private val durationMs: MutableLongState,
    private val resumeAfterSeek: MutableState<Boolean>,
    private val positionMs: MutableLongState,
    private val titleOnlyVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
    private val seekRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val distributedPlayerView: MutableState<PlayerView?>,
    private val playRequester: FocusRequester,
    private val playback: PlaybackTarget,
    private val closingVod: MutableState<Boolean>,
    private val resumeCaptureJob: MutableState<Job?>,
    private val onClose: () -> Unit,
    private val catalog: CatalogRepository,
    private val playerFailure: State<String?>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean = onKey(event)

    /**
     * The seek-lock block runs first, so a non-arrow key pressed under the lock commits the seek
     * and drops the lock before the Back or general branches see the same event.
     */
    private fun onKey(event: KeyEvent): Boolean {
            // The lock block applies only when controls are up, no panel is open and
            // seekBarFocusLock is set. Otherwise arrows fall through to the generic handling
            // below.
            if (controlsVisible.value &&
                panel.value == VodOverlayPanel.NONE &&
                seekBarFocusLock.value
            ) {
                when (event.key) {
                    Key.DirectionLeft, Key.DirectionRight -> {
                        if (event.type == KeyEventType.KeyDown) {
                            // Right maps to +1 and Left to -1. Whether the key down is consumed
                            // depends on what handleRootSeekHold returns.
                            val direction = if (event.key == Key.DirectionRight) 1 else -1
                            return handleRootSeekHold(
                                rootSeekDirection = rootSeekDirection,
                                rootSeekLastEventAt = rootSeekLastEventAt,
                                rootSeekHoldStartedAt = rootSeekHoldStartedAt,
                                rootSeekLastAppliedAt = rootSeekLastAppliedAt,
                                player = player,
                                pendingSeekMs = pendingSeekMs,
                                durationMs = durationMs,
                                resumeAfterSeek = resumeAfterSeek,
                                positionMs = positionMs,
                                titleOnlyVisible = titleOnlyVisible,
                                controlsVisible = controlsVisible,
                                interactionTick = interactionTick,
                                seekRequester = seekRequester,
                                direction = direction,
                            )
                        }
                        if (event.type == KeyEventType.KeyUp) {
                            resetRootSeekHold(
                                rootSeekDirection = rootSeekDirection,
                                rootSeekHoldStartedAt = rootSeekHoldStartedAt,
                                rootSeekLastEventAt = rootSeekLastEventAt,
                                rootSeekLastAppliedAt = rootSeekLastAppliedAt,
                            )
                            // The let ignores the pending value. It only skips the call when
                            // pendingSeekMs is null, because commitPendingSeek reads the holder
                            // itself.
                            pendingSeekMs.value?.let {
                                commitPendingSeek(
                                    player = player,
                                    pendingSeekMs = pendingSeekMs,
                                    durationMs = durationMs,
                                    positionMs = positionMs,
                                    resumeAfterSeek = resumeAfterSeek,
                                )
                            }
                            // runCatching stops a failed focus request from throwing out of the
                            // key handler, so the release is still logged and consumed.
                            runCatching { seekRequester.requestFocus() }
                            Log.d("VodSeekFocus", "KEY_UP_COMMIT focusLock=1")
                        }
                        // Reached for arrow key-up and other non-down arrow events, which are all
                        // consumed here. Key down has already returned through handleRootSeekHold.
                        return true
                    }
                    else -> {
                        // Any other key pressed under the lock ends seek mode: the pending seek is
                        // committed, the lock is cleared and the hold state is reset. Nothing
                        // returns here, so the same event continues to the Back and general
                        // branches. For example, a Back press first commits the seek and then
                        // closes the panel or the video.
                        if (event.type == KeyEventType.KeyDown) {
                            pendingSeekMs.value?.let {
                                commitPendingSeek(
                                    player = player,
                                    pendingSeekMs = pendingSeekMs,
                                    durationMs = durationMs,
                                    positionMs = positionMs,
                                    resumeAfterSeek = resumeAfterSeek,
                                )
                            }
                            seekBarFocusLock.value = false
                            resetRootSeekHold(
                                rootSeekDirection = rootSeekDirection,
                                rootSeekHoldStartedAt = rootSeekHoldStartedAt,
                                rootSeekLastEventAt = rootSeekLastEventAt,
                                rootSeekLastAppliedAt = rootSeekLastAppliedAt,
                            )
                            Log.d("VodSeekFocus", "LOCK_RELEASE key=${event.key}")
                        }
                    }
                }
            }
            // Commits a still-pending seek on a Left or Right release that the lock block did not
            // return on. This covers releases after the lock was dropped, or when it was never
            // set.
            if (event.type == KeyEventType.KeyUp &&
                pendingSeekMs.value != null &&
                (event.key == Key.DirectionLeft || event.key == Key.DirectionRight)
            ) {
                commitPendingSeek(
                    player = player,
                    pendingSeekMs = pendingSeekMs,
                    durationMs = durationMs,
                    positionMs = positionMs,
                    resumeAfterSeek = resumeAfterSeek,
                )
                // Returns false, so the release is not consumed even though it committed the seek.
                return false
            }
            // Back is consumed for every event type, but only its key down acts, so the key up is
            // swallowed without doing anything.
            if (event.key == Key.Back) {
                if (event.type == KeyEventType.KeyDown) {
                    // An open panel takes priority: Back dismisses it and brings the controls back
                    // with focus on play, instead of leaving the video.
                    if (panel.value != VodOverlayPanel.NONE) {
                        Log.d("VodNav", "KEY_BACK action=close_panel panel=${panel.value}")
                        panel.value = VodOverlayPanel.NONE
                        showControlsAndFocusPlay(
                            canShowPlayerControls = canShowPlayerControls,
                            scope = scope,
                            distributedPlayerView = distributedPlayerView,
                            titleOnlyVisible = titleOnlyVisible,
                            controlsVisible = controlsVisible,
                            interactionTick = interactionTick,
                            playRequester = playRequester,
                        )
                    } else {
                        // With no panel open, safeCloseVod receives every seek, lock and resume
                        // holder plus the catalog, tagged with reason key_back.
                        Log.d("VodNav", "KEY_BACK action=close_vod")
                        safeCloseVod(
                            playback = playback,
                            player = player,
                            scope = scope,
                            closingVod = closingVod,
                            seekBarFocusLock = seekBarFocusLock,
                            rootSeekDirection = rootSeekDirection,
                            rootSeekHoldStartedAt = rootSeekHoldStartedAt,
                            rootSeekLastEventAt = rootSeekLastEventAt,
                            rootSeekLastAppliedAt = rootSeekLastAppliedAt,
                            pendingSeekMs = pendingSeekMs,
                            resumeAfterSeek = resumeAfterSeek,
                            resumeCaptureJob = resumeCaptureJob,
                            onClose = onClose,
                            catalog = catalog,
                            distributedPlayerView = distributedPlayerView,
                            reason = "key_back",
                        )
                    }
                }
                return true
            }
            // From here on only key downs matter, and releases fall through unconsumed.
            if (event.type != KeyEventType.KeyDown) return false
            // While a player failure message is set, keys are left unconsumed for other handlers.
            if (playerFailure.value != null) return false
            // With player controls disabled, every remaining key down is swallowed so nothing else
            // reacts to it.
            if (!canShowPlayerControls) return true

            // With controls hidden and no panel open, Left and Right seek and reveal the controls
            // in one press. Any other key only counts as an interaction.
            return if (!controlsVisible.value && panel.value == VodOverlayPanel.NONE) {
                when (event.key) {
                    Key.DirectionLeft -> {
                        // For example, pressing Left with controls hidden passes deltaMs -5_000 to
                        // previewSeekBy. Then showControlsAndFocusSeek brings up the controls with
                        // focus on the seek bar, and the press is consumed.
                        previewSeekBy(
                            player = player,
                            pendingSeekMs = pendingSeekMs,
                            durationMs = durationMs,
                            resumeAfterSeek = resumeAfterSeek,
                            positionMs = positionMs,
                            titleOnlyVisible = titleOnlyVisible,
                            controlsVisible = controlsVisible,
                            interactionTick = interactionTick,
                            deltaMs = -5_000L,
                        )
                        showControlsAndFocusSeek(
                            canShowPlayerControls = canShowPlayerControls,
                            scope = scope,
                            distributedPlayerView = distributedPlayerView,
                            titleOnlyVisible = titleOnlyVisible,
                            controlsVisible = controlsVisible,
                            interactionTick = interactionTick,
                            seekRequester = seekRequester,
                        )
                        true
                    }
                    Key.DirectionRight -> {
                        previewSeekBy(
                            player = player,
                            pendingSeekMs = pendingSeekMs,
                            durationMs = durationMs,
                            resumeAfterSeek = resumeAfterSeek,
                            positionMs = positionMs,
                            titleOnlyVisible = titleOnlyVisible,
                            controlsVisible = controlsVisible,
                            interactionTick = interactionTick,
                            deltaMs = 5_000L,
                        )
                        showControlsAndFocusSeek(
                            canShowPlayerControls = canShowPlayerControls,
                            scope = scope,
                            distributedPlayerView = distributedPlayerView,
                            titleOnlyVisible = titleOnlyVisible,
                            controlsVisible = controlsVisible,
                            interactionTick = interactionTick,
                            seekRequester = seekRequester,
                        )
                        true
                    }
                    else -> {
                        interact(
                            titleOnlyVisible = titleOnlyVisible,
                            controlsVisible = controlsVisible,
                            interactionTick = interactionTick,
                        )
                        // Other keys record an interaction but return false, so the event still
                        // propagates to other handlers.
                        false
                    }
                }
            } else {
                // With controls up or a panel open, every key down only records an interaction and
                // is not consumed, which leaves arrows and selection to whatever currently holds
                // focus.
                interact(
                    titleOnlyVisible = titleOnlyVisible,
                    controlsVisible = controlsVisible,
                    interactionTick = interactionTick,
                )
                false
            }
    }
}
