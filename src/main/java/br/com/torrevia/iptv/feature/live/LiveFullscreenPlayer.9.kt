package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

@OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable private fun LiveSchedulePanel(schedule: List<EpgNow>, currentProgram: EpgNow?, epgLoading: Boolean, scale: Float) {
        // An empty schedule shows a loading or unavailable message instead of the list. Font sizes
        // scale but have a floor: at scale 0.5, 14 × 0.5 = 7 is raised to 12.
        if (schedule.isEmpty()) { UltraText(if (epgLoading) "Carregando programação..." else "EPG não disponível para este canal.", fontSize = (14f * scale).toInt().coerceAtLeast(12), color = Color(0xFFD4D7DE)); return }
        UltraText("HOJE", fontSize = (13f * scale).toInt().coerceAtLeast(11), color = UltraColors.muted, bold = true)
        Spacer(Modifier.height((10f * scale).dp))
        // The current program is highlighted by equality with currentProgram. Hyphens in the time
        // label become en dashes.
        LazyColumn(Modifier.fillMaxSize()) { items(schedule) { program -> Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(1.dp)).padding(horizontal = 8.dp, vertical = (10f * scale).dp), verticalAlignment = Alignment.CenterVertically) { UltraText(program.timeLabel.replace('-', '–'), fontSize = (13f * scale).toInt().coerceAtLeast(11), color = UltraColors.muted, modifier = Modifier.width((150f * scale).dp)); UltraText(program.title, fontSize = (14f * scale).toInt().coerceAtLeast(12), color = if (program == currentProgram) UltraColors.gold else Color.White, bold = program == currentProgram, maxLines = 1) } } }
    }
@OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable private fun LiveInfoPanel(channelTitle: String, currentProgram: EpgNow?, nextProgram: EpgNow?, scale: Float) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
            UltraText(channelTitle, fontSize = (24f * scale).toInt().coerceAtLeast(19), bold = true, maxLines = 2)
            Spacer(Modifier.height((20f * scale).dp))
            // With no current program, the next program is never shown, even if one is given.
            if (currentProgram == null) UltraText("Ao vivo", fontSize = (14f * scale).toInt().coerceAtLeast(12), color = Color(0xFFD4D7DE))
            else {
                UltraText("Programa atual", fontSize = (13f * scale).toInt().coerceAtLeast(11), color = UltraColors.muted, bold = true)
                Spacer(Modifier.height((5f * scale).dp))
                UltraText(currentProgram.title, fontSize = (18f * scale).toInt().coerceAtLeast(15), bold = true, maxLines = 3)
                UltraText(currentProgram.timeLabel.replace('-', '–'), fontSize = (13f * scale).toInt().coerceAtLeast(11), color = Color(0xFFD4D7DE))
                if (currentProgram.description.isNotBlank()) { Spacer(Modifier.height((8f * scale).dp)); UltraText(currentProgram.description, fontSize = (13f * scale).toInt().coerceAtLeast(11), color = Color(0xFFE2E3E7), maxLines = 8) }
                if (nextProgram != null) { Spacer(Modifier.height((24f * scale).dp)); UltraText("A seguir", fontSize = (13f * scale).toInt().coerceAtLeast(11), color = UltraColors.muted, bold = true); Spacer(Modifier.height((5f * scale).dp)); UltraText(nextProgram.title, fontSize = (17f * scale).toInt().coerceAtLeast(14), bold = true, maxLines = 3); UltraText(nextProgram.timeLabel.replace('-', '–'), fontSize = (13f * scale).toInt().coerceAtLeast(11), color = Color(0xFFD4D7DE)); if (nextProgram.description.isNotBlank()) { Spacer(Modifier.height((8f * scale).dp)); UltraText(nextProgram.description, fontSize = (13f * scale).toInt().coerceAtLeast(11), color = Color(0xFFE2E3E7), maxLines = 6) } }
            }
        }
    }
@OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable private fun LiveTrackPanel(
        player: Player,
        trackRevision: Int,
        preferSubtitleFocus: Boolean,
        scale: Float,
        onInteract: () -> Unit,
    ) {
        val tracks = player.currentTracks
        // Keying on trackRevision lets the caller rebuild both option lists, including their
        // selected flags, even when the tracks compare equal.
        val audios = remember(tracks, trackRevision) { collectLiveTrackOptions(tracks, C.TRACK_TYPE_AUDIO) }
        val subtitles = remember(trackRevision, tracks) { collectLiveTrackOptions(tracks, C.TRACK_TYPE_TEXT) }
        // A subtitle row shows as selected only while the text type is enabled, so it and
        // "Legendas desativadas" are never both marked.
        val offSelected = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        LazyColumn(Modifier.fillMaxSize()) {
            // Clearing the audio overrides first leaves exactly one audio override. The group is
            // looked up by index in the player's tracks at click time, not in the remembered list.
            items(audios) { opt -> LiveTranslucentRow(opt.label, selected = opt.selected, scale = scale, onClick = {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_AUDIO).setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).addOverride(TrackSelectionOverride(player.currentTracks.groups[opt.groupIndex].mediaTrackGroup, opt.trackIndex)).build()
                onInteract()
            }) }
            // The label falls back to the track's language, then to a fixed word, when it is
            // blank.
            items(subtitles) { opt -> LiveTranslucentRow(opt.label.ifBlank { opt.language.ifBlank { "Proibido" } }, selected = !offSelected && opt.selected, scale = scale, onClick = {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).addOverride(TrackSelectionOverride(player.currentTracks.groups[opt.groupIndex].mediaTrackGroup, opt.trackIndex)).build()
                onInteract()
            }) }
            // The row is only given the requester when preferSubtitleFocus is set, and the effect
            // asks for focus once each time this item enters composition.
            item { val offFocus = remember { FocusRequester() }; if (preferSubtitleFocus) { LaunchedEffect(Unit) { offFocus.requestFocus() } }; LiveTranslucentRow("Legendas desativadas", selected = offSelected, scale = scale, focusRequester = if (preferSubtitleFocus) offFocus else null, onClick = {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                onInteract()
            }) }
        }
    }
