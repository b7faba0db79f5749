/*
 * Adapts previewSeekTo to a callback taking a seek position in milliseconds. The player, which may
 * be null, and seven state holders are captured once, and seekMs is passed last on each call.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class VodPreviewSeek(
    private val player: ExoPlayer?,
    private val pendingSeekMs: MutableState<Long?>,
    private val durationMs: MutableLongState,
    private val resumeAfterSeek: MutableState<Boolean>,
    private val positionMs: MutableLongState,
    private val titleOnlyVisible: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
) : (Long) -> Unit {
    override fun invoke(seekMs: Long) {
            // Here resumeAfterSeek comes before positionMs, unlike in VodCommitPendingSeek, and
            // both Long holders share a type, so keep this order.
            previewSeekTo(player, pendingSeekMs, durationMs, resumeAfterSeek, positionMs, titleOnlyVisible, controlsVisible, interactionTick, seekMs) 
    }
}
