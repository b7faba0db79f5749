/*
 * Renders one subtitle-track row per list index, wiring its click to a subtitle selection action
 * built from the player and option.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.media3.common.Player

private class LiveTrackPanelSubtitleItemContent(
    private val items: List<LiveTrackOption>,
    private val subtitleDisabled: Boolean,
    private val scale: Float,
    private val player: Player,
    private val onInteract: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        val select = remember(player, option, onInteract) { LiveSubtitleTrackAction(player, option, onInteract) }
        LiveTrackRow(
            label = option.label,
            selected = option.selected && !subtitleDisabled,
            scale = scale,
            onClick = select,
        )
    }
}
