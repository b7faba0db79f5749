/*
 * Binds three Compose state holders into a no-argument callback that hands them to interact on
 * every call, sharing them with the caller.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class VodInteractTapA(
    private val titleOnlyVisible: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
            interact(titleOnlyVisible, controlsVisible, interactionTick) 
    }
}
