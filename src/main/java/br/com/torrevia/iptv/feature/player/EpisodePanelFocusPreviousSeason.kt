/*
 * Moves season-tab focus one tab to the left and reports the key as handled on every path, the
 * mirror of the next-season step.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

internal class EpisodePanelFocusPreviousSeason(
    private val seasonMoves: DpadFocusQueue,
    private val focusedSeason: IntArray,
    private val seasons: List<Int>,
    private val seasonState: LazyListState,
    private val seasonRequesters: List<FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        val current = seasonMoves.currentIndex(focusedSeason[0])

        // The target is floored at 0, so from tab 0 the call still runs with target 0.
        moveEpisodePanelSeason(
            seasons = seasons,
            seasonMoves = seasonMoves,
            seasonState = seasonState,
            seasonRequesters = seasonRequesters,
            targetFocusedIndex = (current - 1).coerceAtLeast(0)
        )
        return true
    }
}
