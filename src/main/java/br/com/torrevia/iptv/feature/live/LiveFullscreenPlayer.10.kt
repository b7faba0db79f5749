package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

// Lazy list content of the live track panel: the audio section and the subtitle section.
private fun LazyListScope.liveTrackPanelContent(
    audioTracks: List<LiveTrackOption>,
    subtitleTracks: List<LiveTrackOption>,
    scale: Float,
    player: Player,
    onClick: () -> Unit,
    subtitlesDisabled: Boolean,
    subtitlesAvailable: Boolean
) {
    item {
        // toInt() truncates before the floor applies; at scale 0.75, 13 * 0.75 = 9.75 becomes 9,
        // then is raised to 11.
        UltraText("ÁUDIO", fontSize = (13f * scale).toInt().coerceAtLeast(11), color = UltraColors.muted, bold = true)
        Spacer(Modifier.height((8f * scale).dp))
    }
    if (audioTracks.isEmpty()) {
        item {
            UltraText(
                text = "Nenhuma faixa de áudio alternativa disponível.",
                color = Color(0xFFD4D7DE),
                fontSize = (13f * scale).toInt().coerceAtLeast(11)
            )
        }
    } else {
        items(audioTracks) { option ->
            LiveTrackRow(
                label = option.label,
                selected = option.selected,
                scale = scale,
                onClick = {
                    player.trackSelectionParameters = player.trackSelectionParameters
                        .buildUpon()
                        .setOverrideForType(
                            TrackSelectionOverride(option.group, option.trackIndex)
                        )
                        .build()
                    onClick()
                }
            )
        }
    }

    item {
        Spacer(Modifier.height((22f * scale).dp))
        UltraText("LEGENDAS", fontSize = (13f * scale).toInt().coerceAtLeast(11), color = UltraColors.muted, bold = true)
        Spacer(Modifier.height((8f * scale).dp))
    }
    item {
        // "Off" is selected when text tracks are disabled or no subtitle track is selected
        val noneSelected = subtitlesDisabled || subtitleTracks.none { it.selected }
        LiveTrackRow("Desativadas", noneSelected, scale) {
            // Clearing the text overrides before disabling the type means a later re-enable starts
            // with no leftover subtitle choice, not the track picked before "off".
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
            onClick()
        }
    }
    if (subtitleTracks.isEmpty()) {
        item {
            if (!subtitlesAvailable) {
                Spacer(Modifier.height(0.dp))
            }
            UltraText(
                text = "Nenhuma legenda disponível neste canal.",
                color = Color(0xFFD4D7DE),
                fontSize = (13f * scale).toInt().coerceAtLeast(11)
            )
        }
    } else {
        items(subtitleTracks) { option ->
            LiveTrackRow(
                label = option.label,
                selected = !subtitlesDisabled && option.selected,
                scale = scale,
                onClick = {
                    player.trackSelectionParameters = player.trackSelectionParameters
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(
                            TrackSelectionOverride(option.group, option.trackIndex)
                        )
                        .build()
                    onClick()
                }
            )
        }
    }
}

@Composable
private fun LiveTrackRow(
    label: String,
    selected: Boolean,
    scale: Float,
    onClick: () -> Unit
) {
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height((52f * scale).dp)
            .padding(bottom = (6f * scale).dp),
        focusedScale = 1.02f,
        cornerRadius = (12f * scale).dp,
        focusBorderColor = UltraColors.red,
        defaultBorderColor = if (selected) UltraColors.red else Color(0x28FFFFFF),
        containerColor = if (selected) Color(0x553D0B18) else Color(0x9913171E),
        contentPadding = PaddingValues(horizontal = (14f * scale).dp),
        autoFocus = false
    ) { _ ->
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            UltraText(
                text = label,
                fontSize = (15f * scale).toInt().coerceAtLeast(12),
                bold = selected,
                maxLines = 1
            )
            // The weighted spacer takes the free width, pushing the check mark to the row's end
            // edge.
            Spacer(Modifier.weight(1f))
            if (selected) {
                // The check mark size is fixed and does not follow scale.
                UltraText("✓", fontSize = 16, color = UltraColors.red, bold = true)
            }
        }
    }
}
