/*
 * Selects one audio track on the player when invoked, then calls the interaction callback.
 */
package br.com.torrevia.iptv.feature.live

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride

internal class LiveAudioTrackAction(
    private val player: Player,
    private val option: LiveTrackOption,
    private val onInteract: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Re-enables audio and drops earlier audio overrides before adding this one, so the chosen
        // track wins even if audio was disabled.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex))
            .build()
        onInteract()
    }
}
