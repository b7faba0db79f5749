/*
 * Compose effect cleanup that stops the shared player only while it still holds the key recorded
 * in playerKeyState.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.player.PlayerManager

private class PlayerDisposer(
    private val playerManager: PlayerManager,
    private val playerKeyState: MutableState<String?>
) : DisposableEffectResult {
    override fun dispose() {
        // Checking for null first keeps a missing key from matching a null current key, which
        // would stop the player needlessly.
        if (playerKeyState.value != null && playerManager.current.value?.key == playerKeyState.value) {
            playerManager.stop()
        }
    }
}
