/*
 * Player listener that turns any ExoPlayer playback error into a fixed Portuguese user-facing
 * message in the shared error state.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class TrailerPlayerListener(
    private val error: MutableState<String?>,
) : Player.Listener {
    override fun onPlayerError(e: PlaybackException) {
        error.value = "Não foi possível reproduzir este trailer."
    }
}
