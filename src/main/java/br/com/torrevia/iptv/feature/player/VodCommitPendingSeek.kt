/*
 * Wraps commitPendingSeek as a no-argument callback that keeps a nullable ExoPlayer and four
 * Compose state holders and passes them on each call.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class VodCommitPendingSeek(
    private val player: ExoPlayer?,
    private val pendingSeekMs: MutableState<Long?>,
    private val durationMs: MutableLongState,
    private val positionMs: MutableLongState,
    private val resumeAfterSeek: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
            // durationMs and positionMs share a type, so swapping them would still compile.
            commitPendingSeek(player, pendingSeekMs, durationMs, positionMs, resumeAfterSeek) 
    }
}
