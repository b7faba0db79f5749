/*
 * Holds the title-visibility, controls-visibility and interaction-tick states so that a
 * parameterless invoke can pass them all to interact.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class InteractAction4(
    private val channelTitleVisible: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        interact(channelTitleVisible, controlsVisible, interactionTick)
    }
}
