/*
 * Builds one focusable episode row for a D-pad driven TV list and wires where focus goes from it.
 * An instance holds the episode list, the watch progress map, the focus requesters and the
 * callbacks. Each call with a lazy item scope and an index then renders that row. A click plays
 * the episode from its resume position. Up and down moves are handed to EpisodeMoveUp and
 * EpisodeMoveDown along with the shared DpadFocusQueue and LazyListState. Left moves go to the
 * favorite or back requester.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

/**
 * The row to draw is chosen from items, while current is passed only to the up and down move
 * handlers. episodeRequesters is read by the same index as items.
 */
class SeriesDetailEpisodeItem(
    private val items: List<SeriesEpisodeEntity>,
    private val progress: Map<String, WatchProgressEntity>,
    private val episodeRequesters: List<FocusRequester>,
    private val favoriteRequester: FocusRequester,
    private val backRequester: FocusRequester,
    private val episodeRowHeight: Dp,
    private val selectedSeasonRequester: FocusRequester,
    private val onEpisode: (SeriesEpisodeEntity, Long) -> Unit,
    private val episodeMoves: DpadFocusQueue,
    private val current: List<SeriesEpisodeEntity>,
    private val episodeListState: LazyListState,
    private val seasonRequesters: Map<*, FocusRequester>,
    private val selectedSeason: Int,
    private val seasons: List<*>,
    private val onEpisodeFocused: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, episodeIndex: Int) {
        with(itemScope) {
            // episodeIndex must lie within items, or this lookup throws.
            val episode = items[episodeIndex]
            // Completed episodes start again from the beginning
            val watched = progress[episode.key]?.takeUnless { it.completed }
            // For example, an unfinished entry at 90000 ms gives a resume position of 90000, while
            // a missing or completed entry gives 0.
            val resumePosition = watched?.positionMs ?: 0L
            // The first two rows lead to the favorite button, the others to the back button
            val leftNav = if (episodeIndex <= 1) favoriteRequester else backRequester
            // Only the first row gets an explicit up target, the selected season's requester;
            // other rows leave it null.
            val upNav = if (episodeIndex == 0) selectedSeasonRequester else null

            // Each callback is remembered with the values it captures as keys, so a new lambda is
            // built only when one of those values changes. A row with no requester at its index
            // gets null for focusRequester. FocusRequester.Cancel stops focus from moving right.
            TvFocusableBox(
                onClick = remember(onEpisode, episode, resumePosition) {
                    { onEpisode(episode, resumePosition) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(episodeRowHeight)
                    .padding(bottom = 6.dp),
                focusedScale = 1.0f,
                cornerRadius = 9.dp,
                focusedBackground = Color(0xB213151C),
                contentPadding = PaddingValues(7.dp),
                focusRequester = episodeRequesters.getOrNull(episodeIndex),
                focusLeft = leftNav,
                focusRight = FocusRequester.Cancel,
                focusUp = upNav,
                focusDown = null,
                onMoveUp = remember(episodeMoves, current, episodeListState, episodeRequesters, seasonRequesters, selectedSeason, seasons, episodeIndex) {
                    {
                        // Up presses are delegated together with the index, the move queue, the
                        // season focus data and the list state.
                        EpisodeMoveUp(
                            episodeIndex,
                            episodeMoves,
                            current,
                            seasonRequesters,
                            selectedSeason,
                            seasons,
                            episodeListState,
                            episodeRequesters,
                        )
                    }
                },
                onMoveDown = remember(episodeMoves, current, episodeListState, episodeRequesters, seasonRequesters, selectedSeason, seasons, episodeIndex) {
                    {
                        // Down presses are delegated with the same arguments as up presses.
                        EpisodeMoveDown(
                            episodeIndex,
                            episodeMoves,
                            current,
                            seasonRequesters,
                            selectedSeason,
                            seasons,
                            episodeListState,
                            episodeRequesters,
                        )
                    }
                },
                onMoveLeft = remember(itemScope, leftNav) {
                    {
                        // The left move uses the same leftNav target that was set as focusLeft.
                        RequestEpisodeFocus(itemScope, leftNav)
                    }
                },
                onFocused = remember(onEpisodeFocused, episodeIndex) {
                    {
                        // Reports which row gained focus, by its index in items.
                        onEpisodeFocused(episodeIndex)
                    }
                },
                showBorder = false,
            ) {
                // The row content also gets the resume position, which is 0 for new or completed
                // episodes.
                EpisodeRowContent(
                    episode = episode,
                    resumePositionMs = resumePosition,
                )
            }
        }
    }
}
