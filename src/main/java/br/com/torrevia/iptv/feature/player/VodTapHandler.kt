/*
 * Handles pointer input by calling showControlsAndFocusPlay on each tap, using the state captured
 * at construction. This is the same call VodKeyDownShowHandler makes for a key down, so a tap and
 * a key press both show the controls and send focus to play.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.ui.PlayerView

import kotlinx.coroutines.CoroutineScope

internal class VodTapHandler(
    private val canShowPlayerControls: Boolean,
    private val scope: CoroutineScope,
    private val distributedPlayerView: MutableState<PlayerView?>,
    private val titleOnlyVisible: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
    private val playRequester: FocusRequester,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures suspends and keeps listening until the pointer-input block is
        // cancelled. Because only onTap is given, no double-tap wait delays the tap callback.
        detectTapGestures(
            onTap = {
                showControlsAndFocusPlay(
                    canShowPlayerControls = canShowPlayerControls,
                    scope = this@VodTapHandler.scope,
                    distributedPlayerView = distributedPlayerView,
                    titleOnlyVisible = titleOnlyVisible,
                    controlsVisible = controlsVisible,
                    interactionTick = interactionTick,
                    playRequester = playRequester,
                )
            },
        )
    }
}
