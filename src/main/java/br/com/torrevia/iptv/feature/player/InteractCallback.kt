/*
 * Wraps three Compose state holders in a no-argument callback. Each invocation passes the same
 * stored holders to interact, so the callback fits wherever a () -> Unit is expected.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class InteractCallback(
    private val titleOnlyVisible: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        interact(
            titleOnlyVisible = titleOnlyVisible,
            controlsVisible = controlsVisible,
            interactionTick = interactionTick,
        )
    }
}
