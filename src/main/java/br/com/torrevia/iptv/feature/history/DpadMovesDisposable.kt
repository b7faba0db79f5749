package br.com.torrevia.iptv.feature.history

import androidx.compose.runtime.DisposableEffectResult

import br.com.torrevia.iptv.core.performance.DpadFocusQueue

/**
 * Cancels the [DpadFocusQueue] when the effect is disposed.
 */
class DpadMovesDisposable(private val dpadMoves: DpadFocusQueue) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, so queued D-pad moves stop with
     * it.
     */
    override fun dispose() {
        dpadMoves.cancel()
    }
}
