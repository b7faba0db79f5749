package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

// Placeholder shown on the home screen when there is no continue-watching content.
@Composable
private fun EmptyContinueRow(modifier: Modifier = Modifier) {
    // Clip comes before background so the fill takes the rounded shape, and the border reuses the
    // same corner size so its outline lines up with the clipped edge.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(hd(18f)))
            .background(Color(0x580A121D))
            .border(hd(1f), Color(0x24FFFFFF), RoundedCornerShape(hd(18f))),
        contentAlignment = Alignment.CenterStart,
    ) {
        UltraText(
            text = "Os filmes e episódios que você pausar aparecerão aqui.",
            modifier = Modifier.padding(horizontal = hd(16f)),
            fontSize = hi(13),
            color = UltraColors.muted,
        )
    }
}

// Text shown in place of an empty side section.
@Composable
private fun EmptySideSection(text: String) {
    // Fills the whole section so CenterStart centres the text vertically against the start edge.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        // At most three lines are drawn, so long text cannot grow past the section.
        UltraText(text, fontSize = hi(12), color = UltraColors.muted, maxLines = 3)
    }
}
