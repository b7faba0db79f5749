/*
 * Returned from a DisposableEffect, it cancels the given category DpadFocusQueue when the effect
 * is disposed.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.DisposableEffectResult

import br.com.torrevia.iptv.core.performance.DpadFocusQueue

private class CategoryFocusDisposable(
    private val categoryFocusQueue: DpadFocusQueue,
) : DisposableEffectResult {
    override fun dispose() {
        categoryFocusQueue.cancel()
    }
}
