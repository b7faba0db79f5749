/*
 * Compose pieces for a TV settings screen: navigable tiles, titled section cards, selectable
 * buttons and a set of line icons drawn on a Canvas. SettingsTile and SettingsButton are built on
 * TvFocusableBox, whose content lambda receives a focused flag. The tile uses that flag to recolor
 * its gradient, icon badge and chevron, while the button ignores it. Tiles and cards both draw
 * their badge through SettingIcon, which turns a string key into strokes on a 24-unit grid.
 * Nothing is stored between recompositions; every color and size comes from the parameters and the
 * focus flag.
 */
package br.com.torrevia.iptv.feature.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText

/**
 * The subtitle default is computed from the icon key, because a default value may read an earlier
 * parameter. For example, "lock" gives the PIN text. Any key not listed, such as "user" or "chip",
 * gets the personal-data text. A caller can still pass its own subtitle.
 */
@Composable
fun SettingsTile(
    title: String,
    icon: String,
    modifier: Modifier = Modifier,
    subtitle: String = when (icon) {
        "play" -> "Vídeo, áudio e buffer"
        "lock" -> "PIN e conteúdo adulto"
        "info" -> "Versão e aparelho"
        "privacy" -> "Permissões do aplicativo"
        else -> "Dados pessoais e assinatura"
    },
    onClick: () -> Unit
) {
    // heightIn sets only a minimum of 54dp, so the tile can grow when the subtitle wraps to its
    // allowed two lines.
    TvFocusableBox(
        onClick = onClick,
        modifier = modifier.heightIn(min = 54.dp),
        cornerRadius = 18.dp,
        focusedBorderColor = Color(0xFFFF5575),
        focusedContainerColor = Color(0xFF354050),
        containerColor = Color(0xFF151C27),
        enabled = true
    ) { focused ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(if (focused) listOf(Color(0xFF4B172A), Color(0xFF221A2B)) else listOf(Color(0xFF202B3B), Color(0xFF131A24))))
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 34dp badge holds a 22dp icon, which leaves 6dp on each side; the badge is
            // red-tinted when focused.
            Box(
                modifier = Modifier.size(34.dp).background(if (focused) Color(0xFF78243D) else Color(0xFF362335), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) { SettingIcon(icon, Modifier.size(22.dp)) }
            // weight(1f) gives the text column all leftover width, so the chevron stays pinned to
            // the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                UltraText(title, fontSize = 14, bold = true)
                UltraText(subtitle, fontSize = 11, color = Color(0xFFAFBCD0), maxLines = 2)
            }
            UltraText("›", fontSize = 26, color = if (focused) Color.White else Color(0xFF6F7F97))
        }
    }
}

@Composable
fun SettingIcon(kind: String, modifier: Modifier = Modifier.size(28.dp)) {
    // All shapes share one red and a stroke width of 2 grid units.
    Canvas(modifier = modifier) {
        val color = Color(0xFFFF5B70)
        // Icons are drawn on a 24x24 grid scaled to the canvas
        val scale = size.minDimension / 24f
        // Keys with no branch of their own fall to the else case, and that includes "play", which
        // SettingsTile uses.
        when (kind) {
            "chip", "settings" -> {
                // Chip outline is a square from 6 to 18. With i = 0, 1, 2, v takes 8, 12 and 16,
                // giving three pins on each side, running from the edge (2 or 22) to the square (6
                // or 18).
                drawRoundRect(color, Offset(6 * scale, 6 * scale), Size(12 * scale, 12 * scale), CornerRadius(2 * scale), style = Stroke(2 * scale))
                repeat(3) { i ->
                    val v = (8 + i * 4).toFloat()
                    drawIconLine(color, scale, v, 2f, v, 6f)
                    drawIconLine(color, scale, v, 18f, v, 22f)
                    drawIconLine(color, scale, 2f, v, 6f, v)
                    drawIconLine(color, scale, 18f, v, 22f, v)
                }
            }
            "lock" -> {
                // The lock body spans y 10 to 22. The arc is the top half of an 8x14 oval centered
                // at (12, 9), so the shackle rises from y 9 to y 2. A filled dot of radius 1 at
                // (12, 16) marks the keyhole.
                drawRoundRect(color, Offset(5 * scale, 10 * scale), Size(14 * scale, 12 * scale), CornerRadius(2 * scale), style = Stroke(2 * scale))
                drawArc(color, 180f, 180f, false, Offset(8 * scale, 2 * scale), Size(8 * scale, 14 * scale), style = Stroke(2 * scale))
                drawCircle(color, scale, Offset(12 * scale, 16 * scale))
            }
            "privacy" -> {
                // The shield is a closed outline: a peaked top at (12, 2), straight sides, and two
                // quadratic curves meeting at the point (12, 23).
                val shield = Path().apply {
                    moveTo(12 * scale, 2 * scale)
                    lineTo(21 * scale, 6 * scale)
                    lineTo(20 * scale, 14 * scale)
                    quadraticBezierTo(18 * scale, 20 * scale, 12 * scale, 23 * scale)
                    quadraticBezierTo(6 * scale, 20 * scale, 4 * scale, 14 * scale)
                    lineTo(3 * scale, 6 * scale)
                    close()
                }
                drawPath(shield, color, style = Stroke(2 * scale))
                // The two segments form a check mark inside the shield: down to (11, 16), then up
                // to (17, 9).
                drawIconLine(color, scale, 7f, 12f, 11f, 16f)
                drawIconLine(color, scale, 11f, 16f, 17f, 9f)
            }
            "network" -> {
                // Four bars share the baseline y 20, with heights 5, 9, 13 and 17 grid units from
                // left to right.
                drawIconLine(color, scale, 4f, 20f, 4f, 15f)
                drawIconLine(color, scale, 9f, 20f, 9f, 11f)
                drawIconLine(color, scale, 14f, 20f, 14f, 7f)
                drawIconLine(color, scale, 19f, 20f, 19f, 3f)
            }
            "audio" -> {
                // Closed speaker outline: a box from x 3 to 7 and a cone widening to x 12.
                val p = Path().apply {
                    moveTo(3 * scale, 9 * scale); lineTo(7 * scale, 9 * scale); lineTo(12 * scale, 4 * scale)
                    lineTo(12 * scale, 20 * scale); lineTo(7 * scale, 15 * scale); lineTo(3 * scale, 15 * scale); close()
                }
                drawPath(p, color, style = Stroke(2 * scale))
                // The oval is centered at (16, 12). Starting at -55 degrees and sweeping 110
                // degrees draws only its right-hand side, which forms the sound wave.
                drawArc(color, -55f, 110f, false, Offset(10 * scale, 4 * scale), Size(12 * scale, 16 * scale), style = Stroke(2 * scale))
            }
            "clock" -> {
                drawCircle(color, 10 * scale, Offset(12 * scale, 12 * scale), style = Stroke(2 * scale))
                // The hands run from the center up to y 5 and down-right to (17, 15).
                drawIconLine(color, scale, 12f, 5f, 12f, 12f)
                drawIconLine(color, scale, 12f, 12f, 17f, 15f)
            }
            "user" -> {
                // The head is a circle of radius 4 at (12, 7). The shoulders are the top half of
                // an 18x14 oval centered at (12, 20), from x 3 to 21.
                drawCircle(color, 4 * scale, Offset(12 * scale, 7 * scale), style = Stroke(2 * scale))
                drawArc(color, 180f, 180f, false, Offset(3 * scale, 13 * scale), Size(18 * scale, 14 * scale), style = Stroke(2 * scale))
            }
            "info" -> {
                drawCircle(color, 10 * scale, Offset(12 * scale, 12 * scale), style = Stroke(2 * scale))
                // The stem runs from y 10 to 18, and a filled dot of radius 1 at y 6 sits above
                // it.
                drawIconLine(color, scale, 12f, 10f, 12f, 18f)
                drawCircle(color, scale, Offset(12 * scale, 6 * scale))
            }
            else -> drawRoundRect(
                color,
                Offset(2 * scale, 3 * scale),
                Size(20 * scale, 16 * scale),
                CornerRadius(3 * scale),
                style = Stroke(2 * scale)
            ).also {
                // also runs after the outline of a screen (x 2 to 22, y 3 to 19) is drawn. It adds
                // a play triangle, filled because no Stroke is given, and a stand line at y 22.
                val p = Path().apply {
                    moveTo(10 * scale, 7 * scale); lineTo(16 * scale, 11 * scale); lineTo(10 * scale, 15 * scale); close()
                }
                drawPath(p, color)
                drawIconLine(color, scale, 8f, 22f, 16f, 22f)
            }
        }
    }
}

/**
 * Maps grid coordinates to pixels with the same scale. The width of 2 * scale matches Stroke(2 *
 * scale), so lines and outlines have equal weight at any size.
 */
private fun DrawScope.drawIconLine(
    color: Color,
    scale: Float,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float
) {
    drawLine(color, Offset(x1 * scale, y1 * scale), Offset(x2 * scale, y2 * scale), 2 * scale)
}

@Composable
fun SettingsCard(title: String, icon: String, modifier: Modifier = Modifier, compact: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // compact shrinks padding from 12 to 8dp, spacing from 8 to 6dp, the badge from 28 to 22dp and
    // the title from 14 to 12. The icon stays 18dp either way, so the compact badge leaves only
    // 2dp around it.
    Column(
        modifier = modifier
            .background(Brush.linearGradient(listOf(Color(0xFF202733), Color(0xFF131923))), RoundedCornerShape(18.dp))
            .border(1.dp, Color(0xFF354050), RoundedCornerShape(18.dp))
            .padding(if (compact) 8.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(if (compact) 22.dp else 28.dp)
                    .background(Color(0xFF45202E), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                SettingIcon(icon, Modifier.size(18.dp))
            }
            UltraText(title, fontSize = if (compact) 12 else 14, bold = true)
        }
        // Caller content runs in this Column's scope after the header row, so it stacks below it
        // with the same spacing.
        content()
    }
}

@Composable
fun SettingsButton(
    label: String,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    onClick: () -> Unit
) {
    // Selection changes both resting and focused fills to red shades; focus itself is shown by the
    // white border. requester is passed through unchanged and defaults to null.
    TvFocusableBox(
        onClick = onClick,
        modifier = modifier.heightIn(min = 36.dp),
        cornerRadius = 12.dp,
        focusedBorderColor = Color.White,
        focusedContainerColor = if (selected) Color(0xFFFF5474) else Color(0xFF3A4657),
        containerColor = if (selected) Color(0xFFC51035) else Color(0xFF283344),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 7.dp),
        requester = requester,
        enabled = true
    ) { _ ->
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // A selected button prefixes a check mark and a 6dp gap, and the centered row keeps
            // the pair centered together.
            if (selected) {
                UltraText("✓", fontSize = 14, bold = true)
                Spacer(Modifier.width(6.dp))
            }
            UltraText(label, fontSize = 12, bold = true)
        }
    }
}
