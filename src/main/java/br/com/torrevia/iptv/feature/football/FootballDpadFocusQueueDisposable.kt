/*
 * Ends a Compose disposable effect by cancelling the given D-pad focus queue when the effect
 * leaves composition.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.runtime.DisposableEffectResult

import br.com.torrevia.iptv.core.performance.DpadFocusQueue

class FootballDpadFocusQueueDisposable(
    private val focusMoves: DpadFocusQueue,
) : DisposableEffectResult {
    override fun dispose() {
        focusMoves.cancel()
    }
}
