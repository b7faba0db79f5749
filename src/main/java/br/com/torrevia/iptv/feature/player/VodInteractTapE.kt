/*
 * Binds three Compose state holders into a no-argument callback; invoke has the same body as
 * VodInteractTapA, passing them to interact unchanged.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class VodInteractTapE(
    private val titleOnlyVisible: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
            interact(titleOnlyVisible, controlsVisible, interactionTick) 
    }
}
