/*
 * Detaches a listener from the ExoPlayer when the owning DisposableEffect leaves composition, so
 * the player no longer notifies it after disposal.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Must return [DisposableEffectResult] from the DisposableEffect effect block.
 */
private class PlayerListenerDisposeEffect(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
