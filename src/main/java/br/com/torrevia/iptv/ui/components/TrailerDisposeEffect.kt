/*
 * Tears down trailer playback when its Compose effect is disposed. If there is an ExoPlayer, it
 * detaches the listener from it and releases it. It then stops and destroys any WebView held in
 * the shared state, and finally reports the playing area as hidden.
 */
package br.com.torrevia.iptv.ui.components

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class TrailerDisposeEffect(
    private val player: ExoPlayer?,
    private val playerListener: TrailerPlayerListener,
    private val onTrailerPlayingAreaVisibilityChanged: (Boolean) -> Unit,
    private val webView: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        player?.removeListener(playerListener)
        player?.release()
        webView.value?.stopLoading()
        webView.value?.destroy()
        onTrailerPlayingAreaVisibilityChanged(false)
    }
}
