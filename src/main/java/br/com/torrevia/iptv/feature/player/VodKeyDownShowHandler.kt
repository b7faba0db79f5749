/*
 * Consumes any key-down event by calling showControlsAndFocusPlay with the state holders captured
 * at construction, which shows the player controls and sends focus to play. The key code is never
 * checked, so every key behaves the same, and other event types pass through unhandled.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.media3.ui.PlayerView

import kotlinx.coroutines.CoroutineScope

internal class VodKeyDownShowHandler(
    private val canShowPlayerControls: Boolean,
    private val scope: CoroutineScope,
    private val distributedPlayerView: MutableState<PlayerView?>,
    private val titleOnlyVisible: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
    private val playRequester: FocusRequester,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean = onKey(event)

    private fun onKey(event: KeyEvent): Boolean {
            if (event.type == KeyEventType.KeyDown) {
                showControlsAndFocusPlay(
                    canShowPlayerControls = canShowPlayerControls,
                    scope = scope,
                    distributedPlayerView = distributedPlayerView,
                    titleOnlyVisible = titleOnlyVisible,
                    controlsVisible = controlsVisible,
                    interactionTick = interactionTick,
                    playRequester = playRequester,
                )
                // Returning true consumes the key down, so it does not propagate to other key
                // handlers.
                return true
            }
            // Key-up and other event types return false, which leaves them to other handlers.
            return false
    }
}
