/*
 * Sends every tap on the live player surface to showLiveOptions, passing the same visibility
 * state, interaction counter and focus requester that the key handler uses.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * Implements PointerInputEventHandler, so the instance can be handed directly to a pointer-input
 * modifier.
 */
internal class LiveTapHandler(
    private val canShowPlayerControls: Boolean,
    private val scope: CoroutineScope,
    private val controlsVisibleState: MutableState<Boolean>,
    private val interactionTickState: MutableIntState,
    private val scheduleRequester: FocusRequester
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // This suspends and keeps detecting taps until the pointer input scope is cancelled. Only
        // onTap is given, so taps are reported without waiting for a possible double tap.
        detectTapGestures(
                onTap = {
                    showLiveOptions(
                        canShowPlayerControls, scope, controlsVisibleState,
                        interactionTickState, scheduleRequester
                    )
                }
            )
    }
}
