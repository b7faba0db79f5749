/*
 * Returned from a DisposableEffect, this removes the listener from the player when the effect
 * leaves composition or restarts.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
