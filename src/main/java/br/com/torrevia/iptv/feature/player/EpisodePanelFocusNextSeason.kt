/*
 * Moves season-tab focus one tab to the right and reports the key as handled on every path. The
 * starting tab comes from the queue, given the stored focus slot.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

internal class EpisodePanelFocusNextSeason(
    private val seasonMoves: DpadFocusQueue,
    private val focusedSeason: IntArray,
    private val seasons: List<Int>,
    private val seasonState: LazyListState,
    private val seasonRequesters: List<FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        val current = seasonMoves.currentIndex(focusedSeason[0])

        // The target is capped at lastIndex, so on the last of 3 tabs index 2 stays 2.
        moveEpisodePanelSeason(
            seasons = seasons,
            seasonMoves = seasonMoves,
            seasonState = seasonState,
            seasonRequesters = seasonRequesters,
            targetFocusedIndex = (current + 1).coerceAtMost(seasons.lastIndex)
        )
        return true
    }
}
