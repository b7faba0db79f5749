/*
 * Cancels the category D-pad focus queue when the owning Compose disposable effect is disposed.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.DisposableEffectResult

import br.com.torrevia.iptv.core.performance.DpadFocusQueue

class CategoryFocusQueueDisposable(private val categoryFocusQueue: DpadFocusQueue) : DisposableEffectResult {
    override fun dispose() {
        categoryFocusQueue.cancel()
    }
}
