/*
 * Cancels the given DpadFocusQueue when the disposable effect that returned it is disposed.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.DisposableEffectResult
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

private class SeasonMovesDisposer(
    private val seasonMoves: DpadFocusQueue,
) : DisposableEffectResult {
    override fun dispose() {
        seasonMoves.cancel()
    }
}
