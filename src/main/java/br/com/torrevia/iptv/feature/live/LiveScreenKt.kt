/*
 * Renders one EPG entry in two layouts: a stacked block with a muted heading, a combined
 * time-and-title line and an optional description, and a compact full-width row for upcoming
 * entries. The functions share no state; each reads only the passed EpgNow.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

// EPG block and upcoming EPG row composables of the live screen.

@Composable
internal fun EpgBlock(heading: String, program: EpgNow, titleColor: Color, bodyColor: Color, maxDescriptionLines: Int) {
    // The caller supplies the heading, colours and description line cap, so one block can serve
    // several program slots.
    UltraText(heading, size = 11, color = UltraColors.muted, bold = true)
    Spacer(modifier = Modifier.height(4.dp))
    // Time label and title joined, skipping blank parts
    val joined = listOf( program.timeLabel, program.title).filter { it.isNotBlank() }.joinToString ( "  " )
    // For timeLabel "20:00" and title "News" this shows "20:00  News"; with a blank time label it
    // shows just "News", with no leading gap.
    UltraText(joined, size = 12, color = titleColor, bold = true, maxLines = 2)
    // The spacer sits inside the check, so a blank description leaves no trailing gap.
    if (program.description.isNotBlank()) {
        Spacer(modifier = Modifier.height(4.dp))
        UltraText(program.description, size = 10, color = bodyColor, maxLines = maxDescriptionLines)
    }
}

@Composable
internal fun UpcomingEpgRow(program: EpgNow) {
    // Background comes before padding in the chain, so the tint also fills the padded area.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier
        .fillMaxWidth().background(Color( 0x3311141C )).padding(horizontal = 10.dp, vertical = 8.dp)) {

        // Unlike EpgBlock, the time label is not checked for blank, so it always takes a row.
        UltraText(program.timeLabel, size = 10, color = UltraColors.red, bold = true)
        Spacer(modifier = Modifier.height(2.dp))

        UltraText(program.title, size = 11, color = Color.White, bold = true, maxLines = 1)
        if (program.description.isNotBlank()) {
            Spacer(modifier = Modifier.height(2.dp))
            UltraText(program.description, size = 9, color = UltraColors.muted, maxLines = 2)
        }
    }
}
