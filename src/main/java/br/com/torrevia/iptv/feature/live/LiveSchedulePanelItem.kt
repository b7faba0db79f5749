/*
 * Draws one row of a lazy schedule list, showing the start time, the title and, for the program on
 * air, a red badge. Every size is a base dp or font value multiplied by scale, and font sizes are
 * floored to a minimum. A small spacer follows each row to separate it from the next.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

/** One row of the live schedule panel; the program currently on air is highlighted. */
internal class LiveSchedulePanelItem(
    private val items: List<EpgNow>,
    private val currentProgram: EpgNow?,
    private val scale: Float
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // index must be a valid position in items, or this throws.
        val now = items[index]
        // The current program is matched by start and end times rather than by identity or title,
        // so any entry with equal times also counts.
        val isCurrent = currentProgram != null &&
            now.startMs == currentProgram.startMs &&
            now.endMs == currentProgram.endMs
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape((12f * scale).dp))
                .background(if (isCurrent) Color(0x553D0B18) else Color.Transparent)
                .padding(horizontal = (12f * scale).dp, vertical = (11f * scale).dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Font sizes are truncated to Int and then floored; at scale 0.8, 13f gives 10.4,
            // truncated to 10, raised to 11.
            UltraText(formatClock(now.startMs), fontSize = (13f * scale).toInt().coerceAtLeast(11), bold = isCurrent)
            Spacer(Modifier.width((14f * scale).dp))
            // The title's weight makes it take the remaining width, which pushes the badge to the
            // right end.
            UltraText(
                text = now.title,
                modifier = Modifier.weight(1f),
                fontSize = (14f * scale).toInt().coerceAtLeast(12),
                bold = isCurrent,
                maxLines = 2
            )
            if (isCurrent) {
                Spacer(Modifier.width((8f * scale).dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(UltraColors.red)
                        .padding(horizontal = (9f * scale).dp, vertical = (4f * scale).dp)
                ) {
                    UltraText("AGORA", fontSize = (10f * scale).toInt().coerceAtLeast(9), bold = true)
                }
            }
        }
        // Adds a gap below each row, outside its rounded background.
        Spacer(Modifier.height((4f * scale).dp))
    }
}
