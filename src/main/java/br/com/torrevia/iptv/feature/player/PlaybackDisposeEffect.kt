/*
 * On composition disposal, cancels this playback's work in the distributed preview queue with the
 * reason "compose_dispose", then logs the playback type.
 */
package br.com.torrevia.iptv.feature.player

import android.util.Log

import androidx.compose.runtime.DisposableEffectResult

import br.com.torrevia.iptv.core.model.PlaybackTarget

private class PlaybackDisposeEffect(
    private val playback: PlaybackTarget,
) : DisposableEffectResult {
    override fun dispose() {
        DistributedPreviewQueue.cancelPlayback(playback, "compose_dispose")
        Log.i("VodLifecycle", "DISPOSE type=${playback.type}")
    }
}
