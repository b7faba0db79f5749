/*
 * Has the same shape and body as InteractCallback. It is a () -> Unit that forwards its three
 * stored state holders to interact on every invocation and adds no logic of its own.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class InteractCallbackSecond(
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
