/*
 * Draws one season tab of a lazy list as a focusable box that is wired for D-pad navigation. For
 * the item at an index, it finds that season's place in seasons. Left and right focus point to the
 * neighbouring tabs, up points to the top navigation and down points to the first episode. Key
 * presses in each direction go to small action objects, which share the passed-in DpadFocusQueue
 * objects, list states and requester collections. Clicking the tab calls onSeason with its season
 * number.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.performance.DpadFocusQueue

internal class SeasonTabItemContent(
    private val items: List<Int>,
    private val seasons: List<Int>,
    private val seasonRequesters: Map<Int, FocusRequester>,
    private val selectedSeason: Int,
    private val favoriteRequester: FocusRequester,
    private val topNavRequester: FocusRequester?,
    private val firstEpisodeRequester: FocusRequester?,
    private val onSeason: (Int) -> Unit,
    private val episodeMoves: DpadFocusQueue,
    private val current: List<Int>,
    private val episodeListState: LazyListState,
    private val episodeRequesters: List<FocusRequester>,
    private val seasonMoves: DpadFocusQueue,
    private val seasonListState: LazyListState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) { val season = items[index]
        // If the season is not in seasons, indexOf gives -1. The left lookup at -2 then misses and
        // falls back to favoriteRequester, and the right lookup at 0 points to the first season.
        val seasonIndex = seasons.indexOf(season)
        // Null when seasonRequesters has no entry for this season.
        val requester = seasonRequesters[season]
        // The first season hands left focus back to the favorite button.
        val previousFocus = seasons.getOrNull(seasonIndex - 1)?.let { seasonRequesters[it] } ?: favoriteRequester
        // Null for the last season, e.g. with three seasons, index 2 looks up index 3.
        val nextFocus = seasons.getOrNull(seasonIndex + 1)?.let { seasonRequesters[it] }
        TvFocusableBox(
            onClick = remember(onSeason, season) { SeasonSelectAction(onSeason, season) },
            modifier = Modifier
                .height(48.dp)
                .width(132.dp)
                .padding(end = 8.dp, bottom = 2.dp),
            focusedScale = 1f,
            shape = 8.dp,
            containerColor = Color(if (season == selectedSeason) 0xFF36101B else 0xB213151C),
            focusedContainerColor = Color.White,
            focusRequester = requester,
            focusLeft = previousFocus,
            focusRight = nextFocus,
            focusUp = topNavRequester ?: FocusRequester.Cancel,
            focusDown = firstEpisodeRequester ?: FocusRequester.Cancel,
            onFocusUp = remember(topNavRequester, scope) { SeasonUpAction(topNavRequester, scope) },
            onFocusDown = remember(episodeMoves, current, seasonRequesters, selectedSeason, seasons, episodeListState, episodeRequesters) {
                EpisodeFocusAction(episodeMoves, current, seasonRequesters, selectedSeason, seasons, episodeListState, episodeRequesters)
            },
            onFocusLeft = remember(seasonMoves, seasons, seasonListState, seasonRequesters, favoriteRequester, seasonIndex) {
                SeasonFocusAction(seasonIndex, seasonMoves, seasons, favoriteRequester, seasonListState, seasonRequesters)
            },
            onFocusRight = remember(seasonMoves, seasons, seasonListState, seasonRequesters, favoriteRequester, seasonIndex) {
                SeasonFocusRightAction(seasonIndex, seasonMoves, seasons, favoriteRequester, seasonListState, seasonRequesters)
            },
            enabled = true,
        ) {
            SeasonTabLabel(season, selectedSeason)
        }
    }
}
