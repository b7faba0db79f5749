package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

private fun livePillControlInvokeIf(enabled: Boolean, action: () -> Unit) {
    if (enabled) {
        action()
    }
}

private fun livePillControlAlpha(enabled: Boolean, graphicsLayer: GraphicsLayerScope) {
    // Disabled controls are dimmed to 40% opacity.
    graphicsLayer.alpha = if (enabled) 1.0f else 0.4f
}

@Composable
private fun livePillControlContent(label: String, scale: Float, boxScope: BoxScope, focused: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .background(if (focused) Color(0x551D0710) else Color.Transparent),
        contentAlignment = Alignment.Center
    ) {
        // At scale 0.5 this gives 7, which is raised to 12.
        UltraText(label, fontSize = (scale * 15.0f).toInt().coerceAtLeast(12), bold = true, maxLines = 1)
    }
}

@Composable
private fun LiveEpgProgress(now: EpgNow, nowMs: Long, scale: Float) {
    // Floored at 1 ms so the division below never divides by zero, even when the end is at or
    // before the start.
    val duration = (now.endMs - now.startMs).coerceAtLeast(1L)
    // Clamped so the bar shows empty before the start and full after the end. With start 0, end
    // 600000 and now 150000, the fraction is 0.25.
    val played = (nowMs - now.startMs).coerceIn(0L, duration)
    val fraction = (played.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
    val h = (4f * scale).dp
    val thumbSize = (13f * scale)
    // Truncates the thumb size, so scale 1 gives 13.
    val labelSize = thumbSize.toInt()
    val gap = (14f * scale).dp
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UltraText(formatClock(now.startMs), fontSize = labelSize.coerceAtLeast(11), bold = true)
        Spacer(Modifier.width(gap))
        BoxWithConstraints(
            modifier = Modifier.weight(1f).height((24f * scale).dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The grey track is drawn first so the red fill paints over it; the 999 dp radius
            // makes both ends fully round.
            Box(Modifier.fillMaxWidth().height(h).clip(RoundedCornerShape(999.dp)).background(Color(0xFF666970)))
            Box(Modifier.fillMaxWidth(fraction).height(h).clip(RoundedCornerShape(999.dp)).background(UltraColors.red))
            Box(
                modifier = Modifier
                    .offset(x = (maxWidth - thumbSize.dp) * fraction)
                    .size(thumbSize.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .border((2f * scale).dp, UltraColors.red, CircleShape),
            )
        }
        Spacer(Modifier.width(gap))
        UltraText(formatClock(now.endMs), fontSize = labelSize.coerceAtLeast(11), bold = true)
        Spacer(Modifier.width(gap))
        // Badge de "ao vivo" sempre visível.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(UltraColors.red)
                .padding(horizontal = (12f * scale).dp, vertical = (5f * scale).dp),
        ) { UltraText("AO VIVO", fontSize = (11f * scale).toInt().coerceAtLeast(9), bold = true) }
    }
}
