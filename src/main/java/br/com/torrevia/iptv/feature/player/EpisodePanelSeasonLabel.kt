/*
 * Draws a centered season tab label whose text size scales with the given factor and which is bold
 * only for the selected season.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import br.com.torrevia.iptv.ui.components.UltraText

internal class EpisodePanelSeasonLabel(
    private val season: Int,
    private val scale: Float,
    private val selectedSeason: MutableIntState
) {
    @Composable
    fun BoxScope.invoke(focused: Boolean) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Size is 14 times scale truncated, then floored at 12: scale 0.8 gives 11, which becomes
        // 12, and scale 1.5 gives 21.
        UltraText(
            text = "Temporada $season",
            fontSize = (14 * scale).toInt().coerceAtLeast(12),
            bold = season == episodePanelSelectedSeason(selectedSeason)
        )
    }
}
}
