/*
 * Pointer-input handler that hands each tap to showControlsAndFocusPlay along with the shared
 * player state it was built with.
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

/**
 * The MutableState fields are references to the caller's state, so writes made through them reach
 * the composition that owns them.
 */
class TapToShowControls(
    private val canShowPlayerControls: Boolean,
    private val coroutineScope: CoroutineScope,
    private val distributedPlayerView: MutableState<PlayerView?>,
    private val titleOnlyVisible: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
    private val playRequester: FocusRequester
) : PointerInputEventHandler {
    /**
     * detectTapGestures keeps suspending for the life of the pointer-input scope, so each tap in
     * that time is handled.
     */
    override suspend fun PointerInputScope.invoke(): Unit = detectTapGestures(
        onTap = {
            if (!canShowPlayerControls) return@detectTapGestures
            showControlsAndFocusPlay(
                canShowPlayerControls,
                coroutineScope,
                distributedPlayerView,
                titleOnlyVisible,
                controlsVisible,
                interactionTick,
                playRequester
            )
        }
    )
}
