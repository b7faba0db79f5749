package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.DisposableEffectResult

import br.com.torrevia.iptv.core.performance.DpadFocusQueue

// Cancela as filas de movimento do D-pad do LiveGuide ao sair da composição
class LiveGuideDisposable(
    val channelMoves: DpadFocusQueue,
    val categoryMoves: DpadFocusQueue
) : DisposableEffectResult {
    override fun dispose() {
        // Both queues are cancelled so no pending D-pad move runs after the guide leaves
        // composition.
        channelMoves.cancel()
        categoryMoves.cancel()
    }
}
