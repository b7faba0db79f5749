/*
 * Cancels the given DpadFocusQueue when the disposable effect that returned it is disposed.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.DisposableEffectResult
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

private class FocusMovesDisposer(
    private val focusMoves: DpadFocusQueue,
) : DisposableEffectResult {
    override fun dispose() {
        focusMoves.cancel()
    }
}
