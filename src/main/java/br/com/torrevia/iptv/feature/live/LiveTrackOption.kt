/*
 * Holds one track choice in a media3 Tracks.Group, with its label and selection flag.
 */
package br.com.torrevia.iptv.feature.live

import androidx.media3.common.Tracks

internal data class LiveTrackOption(
    val group: Tracks.Group,
    val trackIndex: Int,
    val label: String,
    val selected: Boolean,
)
