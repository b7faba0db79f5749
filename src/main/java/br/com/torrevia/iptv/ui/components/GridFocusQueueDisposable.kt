/*
 * Cancels the grid D-pad focus queue when the owning Compose effect is disposed.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.DisposableEffectResult

import br.com.torrevia.iptv.core.performance.DpadFocusQueue

class GridFocusQueueDisposable(private val gridFocusQueue: DpadFocusQueue) : DisposableEffectResult {
    override fun dispose() {
        gridFocusQueue.cancel()
    }
}
