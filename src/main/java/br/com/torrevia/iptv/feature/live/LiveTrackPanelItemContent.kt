/*
 * Renders one audio-track row per list index, building its click action from the player and option
 * and showing it as selected when the option reports so.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.media3.common.Player

private class LiveTrackPanelItemContent(
    private val items: List<LiveTrackOption>,
    private val scale: Float,
    private val player: Player,
    private val onInteract: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Remembered on player, option and callback, so recomposition reuses the same action until
        // one of these changes.
        val select = remember(player, option, onInteract) { LiveAudioTrackAction(player, option, onInteract) }
        LiveTrackRow(label = option.label, selected = option.selected, scale = scale, onClick = select)
    }
}
