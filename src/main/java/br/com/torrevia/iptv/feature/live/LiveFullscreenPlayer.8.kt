package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.ui.components.UltraText

// Side panel shown over the video: a dialog with a title bar and a close control,
// followed by the content that matches the chosen panel.
@Composable
private fun LiveSidePanel(
    panel: LiveOverlayPanel,
    player: Player,
    schedule: List<EpgNow>,
    currentProgram: EpgNow,
    nextProgram: EpgNow,
    epgLoading: Boolean,
    channelTitle: String,
    trackRevision: Int,
    preferSubtitleFocus: Boolean,
    fillVideo: Boolean,
    firstRequester: FocusRequester,
    scale: Float,
    onClose: () -> Unit,
    onFillVideo: (Boolean) -> Unit,
    onInteract: () -> Unit,
) {
    val width = 560.dp * scale
    val title = when (panel) {
        LiveOverlayPanel.SCHEDULE -> "Programação"
        LiveOverlayPanel.INFO -> "Mais informações"
        LiveOverlayPanel.AUDIO_SUBTITLES -> "Áudio e Legendas"
        LiveOverlayPanel.SETTINGS -> "Configurações"
        // NONE gets an empty title, and its body below renders nothing.
        LiveOverlayPanel.NONE -> ""
    }
    // Clicks outside do not close the panel, but back still calls onClose. Without the platform
    // default width, the dialog can span the screen so the panel sits at the right edge.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        LaunchedEffect(panel) {
            // Waits one frame so the close control has attached firstRequester; requesting focus
            // earlier can throw, and runCatching drops that failure. Keyed on panel, so switching
            // panels moves focus back to the close control.
            withFrameNanos { }
            runCatching { firstRequester.requestFocus() }
        }
        Box(modifier = Modifier.fillMaxSize().background(Color(0x22000000))) {
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(width)
                    .fillMaxHeight()
                    .background(Color(0xEE090C11))
                    .padding(26.dp * scale),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Scaled size is truncated, then held at a minimum: scale 0.7 gives 15.4, then
                    // 15, raised to 18.
                    UltraText(title, fontSize = (22f * scale).toInt().coerceAtLeast(18), bold = true)
                    Spacer(Modifier.weight(1f))
                    // firstRequester is bound here, so the close control is the panel's first
                    // focus target.
                    LiveCircleControl("×", 42.dp * scale, firstRequester, onClose, fontSize = (20f * scale).toInt().coerceAtLeast(16), onInteract = onInteract)
                }
                Spacer(Modifier.height(22.dp * scale))
                when (panel) {
                    LiveOverlayPanel.SCHEDULE -> LiveSchedulePanel(schedule, currentProgram, epgLoading, scale)
                    LiveOverlayPanel.INFO -> LiveInfoPanel(channelTitle, currentProgram, nextProgram, scale)
                    LiveOverlayPanel.AUDIO_SUBTITLES -> LiveTrackPanel(player, trackRevision, preferSubtitleFocus, scale, onInteract)
                    LiveOverlayPanel.SETTINGS -> LiveSettingsPanel(fillVideo, scale, onFillVideo)
                    LiveOverlayPanel.NONE -> Unit
                }
            }
        }
    }
}
