/*
 * Turns a next-episode key press into a focus step one row down, reporting the press as handled on
 * every path. The focus slot is a one-slot IntArray, so writes made elsewhere are seen here.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

internal class EpisodePanelFocusNextEpisode(
    private val focusMoves: DpadFocusQueue,
    private val focusedIndex: IntArray,
    private val visibleEpisodes: List<SeriesEpisodeEntity>,
    private val listState: LazyListState,
    private val requesters: List<FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Expects a non-empty list: with none the range is 0..-1 and coerceIn throws.
        val current = focusMoves.currentIndex(focusedIndex[0])
            .coerceIn(0, visibleEpisodes.lastIndex)

        if (current < visibleEpisodes.lastIndex) {
            moveEpisodePanelFocus(
                visibleEpisodes = visibleEpisodes,
                focusMoves = focusMoves,
                listState = listState,
                requesters = requesters,
                targetFocusedIndex = current + 1
            )
        }
        return true
    }
}
