/*
 * Cancels the season DpadFocusQueue when the DisposableEffect returning this result is disposed,
 * stopping pending moves.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.DisposableEffectResult

import br.com.torrevia.iptv.core.performance.DpadFocusQueue

class SeasonMovesDisposable(
    private val seasonMoves: DpadFocusQueue,
) : DisposableEffectResult {
    override fun dispose() {
        seasonMoves.cancel()
    }
}
