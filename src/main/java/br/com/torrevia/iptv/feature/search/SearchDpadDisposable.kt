/*
 * Cancels any pending D-pad focus moves in the queue when the surrounding Compose disposable
 * effect leaves composition.
 */
package br.com.torrevia.iptv.feature.search

import androidx.compose.runtime.DisposableEffectResult

import br.com.torrevia.iptv.core.performance.DpadFocusQueue

class SearchDpadDisposable(
    private val dpadMoves: DpadFocusQueue
) : DisposableEffectResult {

    override fun dispose() {
        dpadMoves.cancel()
    }
}
