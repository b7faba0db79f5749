/*
 * Returned from a DisposableEffect, it removes the given LiveChannelPlayerListener from the
 * PlayerManager's player when the effect is disposed, so that listener gets no further player
 * events.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.DisposableEffectResult

import br.com.torrevia.iptv.core.player.PlayerManager

private class PlayerListenerDisposable(
    private val playerManager: PlayerManager,
    private val listener: LiveChannelPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        playerManager.player.removeListener(listener)
    }
}
