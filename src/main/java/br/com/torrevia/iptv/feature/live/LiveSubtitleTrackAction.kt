/*
 * Selects one subtitle track on the player when invoked, then calls the interaction callback.
 */
package br.com.torrevia.iptv.feature.live

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride

internal class LiveSubtitleTrackAction(
    private val player: Player,
    private val option: LiveTrackOption,
    private val onInteract: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Turns text tracks back on and drops earlier text overrides before adding this one, so
        // subtitles show this track even if they were off.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex))
            .build()
        onInteract()
    }
}
