/*
 * Moves episode focus one row up, and from the first row hands focus to the tab of the selected
 * season. Every path reports the key as handled.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

internal class EpisodePanelFocusPreviousEpisode(
    private val focusMoves: DpadFocusQueue,
    private val focusedIndex: IntArray,
    private val visibleEpisodes: List<SeriesEpisodeEntity>,
    private val seasonRequesters: List<FocusRequester>,
    private val seasons: List<Int>,
    private val listState: LazyListState,
    private val requesters: List<FocusRequester>,
    private val selectedSeason: MutableIntState
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Clamped into 0..lastIndex; an empty episode list makes coerceIn throw.
        val current = focusMoves.currentIndex(focusedIndex[0])
            .coerceIn(0, visibleEpisodes.lastIndex)

        // From row 3 the target is row 2, while row 0 takes the else branch.
        if (current > 0) {
            moveEpisodePanelFocus(
                visibleEpisodes = visibleEpisodes,
                focusMoves = focusMoves,
                listState = listState,
                requesters = requesters,
                targetFocusedIndex = current - 1
            )
        } else {
            // At the first episode, move focus up to the selected season tab
            val seasonIndex = seasons.indexOf(
                episodePanelSelectedSeason(selectedSeason)
            )
            // The selected season must be in seasons, since indexOf returns -1 otherwise and this
            // lookup throws.
            seasonRequesters[seasonIndex].requestFocus()
        }
        return true
    }
}
