package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlin.ranges.coerceAtLeast

// Image-fit options: fill the screen or fit the video to the screen.
@Composable
private fun LiveSettingsPanel(
    fillVideo: Boolean,
    scale: Float,
    onFillVideo: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title size scales but never drops below 11; at scale 0.8, 13 × 0.8 = 10.4 truncates to
        // 10 and is raised to 11.
        UltraText(
            "Ajuste da imagem",
            fontSize = (13f * scale).toInt().coerceAtLeast(11),
            color = UltraColors.muted,
            bold = true,
        )
        Spacer(Modifier.height((10f * scale).dp))
        // The two rows take opposite flags, so exactly one shows as selected. Tapping either
        // always sends its fixed value, even when already selected.
        LiveTrackRow("Preencher tela", fillVideo, scale) { onFillVideo(true) }
        LiveTrackRow("Ajustar à tela", !fillVideo, scale) { onFillVideo(false) }
    }
}
