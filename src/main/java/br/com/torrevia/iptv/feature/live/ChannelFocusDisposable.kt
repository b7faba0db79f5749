/*
 * Returned from a DisposableEffect, it cancels the given channel DpadFocusQueue when the effect is
 * disposed.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.DisposableEffectResult

import br.com.torrevia.iptv.core.performance.DpadFocusQueue

private class ChannelFocusDisposable(
    private val channelFocusQueue: DpadFocusQueue,
) : DisposableEffectResult {
    override fun dispose() {
        channelFocusQueue.cancel()
    }
}
