/*
 * Renders one season chip in a lazy list and wires its click, focus and D-pad handlers. A click
 * selects the season through selectedSeasonState, which also decides which chip is drawn red. Up
 * and Down handlers are built from the seasonMoves queue and the shared one-element focusedSeason
 * array, which each chip updates when it gains focus. Left sends focus to firstRequester.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.theme.UltraColors

@Composable
internal fun LazyItemScope.SeasonItemContent(
    index: Int,
    items: List<Any?>,
    scale: Float,
    seasonRequesters: List<FocusRequester>,
    selectedSeasonState: MutableIntState,
    firstRequester: FocusRequester,
    seasons: List<Int>,
    seasonMoves: DpadFocusQueue,
    seasonState: LazyListState,
    focusedSeason: IntArray,
) {
    // items holds season numbers; any element that is not an Int throws ClassCastException here.
    val season = items[index] as Int
    val requester = seasonRequesters[index]
    // Each handler is remembered on the values it captures, so recompositions reuse the same
    // instance until one of them changes.
    TvFocusableBox(
        onClick = remember(selectedSeasonState, season) { EpisodePanelSelectSeasonAction(season, selectedSeasonState) },
        modifier = Modifier
            .width((scale * 155f).dp)
            .height((scale * 48f).dp),
        cornerRadius = (10f * scale).dp,
        containerColor = if (season == selectedSeasonState.intValue) UltraColors.Red else Color(0x9913171E),
        focusRequester = requester,
        focusLeft = firstRequester,
        onDpadUp = remember(seasons, seasonMoves, seasonState, seasonRequesters, focusedSeason) {
            EpisodePanelFocusPreviousSeason(
                seasonMoves,
                focusedSeason,
                seasons,
                seasonState,
                seasonRequesters
            )
        },
        onDpadDown = remember(seasons, seasonMoves, seasonState, seasonRequesters, focusedSeason) {
            EpisodePanelFocusNextSeason(
                seasonMoves,
                focusedSeason,
                seasons,
                seasonState,
                seasonRequesters
            )
        },
        onFocused = remember(focusedSeason, index) { EpisodePanelSetFocusedSeason(focusedSeason, index) },
    ) {
        // The label is the letter T followed by the season number; the font size truncates the
        // scaled value, so scale 1.3 gives 18.2, then 18 sp.
        Text(
            "T${season}",
            modifier = Modifier.Companion.padding(horizontal = (12f * scale).dp),
            color = White,
            fontSize = ((14f * scale).toInt()).sp,
            fontWeight = FontWeight.Companion.Bold,
        )
    }
}
