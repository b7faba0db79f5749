/*
 * Draws one episode row of the player's episode panel as a focusable TV box and wires its D-pad
 * handling. Up and Down read the current row from the shared one-element focusedIndex array, which
 * each row writes when it gains focus. They then hand the neighbouring index to the
 * DpadFocusQueue, and moving up past the first row sends focus to the selected season's chip
 * instead. A row is highlighted when it matches the current episode, and it shows a poster
 * thumbnail or the episode number, plus a title line. A second, private overload lays out a
 * simpler poster-and-title row inside a BoxScope.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage

/**
 * Sizes grow with scale: at scale 1.5 the poster is 159 by 90 dp and the gap is 18 dp. The font
 * size is truncated to an Int and never drops below 12, so scale 0.8 gives 11.2, then 11, then 12.
 * A blank title falls back to a numbered label.
 */
@Composable
private fun BoxScope.EpisodePanelItemContent(ep: SeriesEpisodeEntity, scale: Float, selected: Boolean, focused: Boolean) {
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically){
        AsyncImage(model = ep.poster, contentDescription=null, modifier = Modifier.width((106f*scale).dp).height((60f*scale).dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
        Spacer(Modifier.width((12f*scale).dp))
        UltraText(ep.title.ifBlank{"Episódio ${ep.episodeNumber}"}, fontSize = (14f*scale).toInt().coerceAtLeast(12), bold = selected, maxLines = 2)
    }
}

@Composable
internal fun LazyItemScope.EpisodePanelItemContent(
    items: List<SeriesEpisodeEntity>,
    index: Int,
    currentEpisode: SeriesEpisodeEntity?,
    scale: Float,
    requesters: List<FocusRequester>,
    seasonRequesters: List<FocusRequester>,
    seasons: List<Int>,
    onEpisode: (SeriesEpisodeEntity) -> Unit,
    focusMoves: DpadFocusQueue,
    focusedIndex: IntArray,
    visibleEpisodes: List<SeriesEpisodeEntity>,
    listState: LazyListState,
    selectedSeasonDelegate: MutableIntState
) {
    val ep = items[index]
    // A row counts as selected when either its key or its id equals the current episode's; with no
    // current episode, both sides are compared against null.
    val isSelected = ep.key == currentEpisode?.key || ep.id == currentEpisode?.id
    val itemModifier = Modifier.fillMaxWidth()
        .height(84.dp * scale)
        .padding(bottom = 7.dp * scale)
    // requesters is indexed in step with items, so it must hold at least index + 1 entries or this
    // lookup throws.
    val itemRequester = requesters[index]
    // Only the first row leads focus up to the selected season
    val seasonFocusRequester = if (index == 0) seasonRequesters.getOrNull(seasons.indexOf(selectedSeasonDelegate.intValue)) else null
    val cornerRadius = 12.dp * scale
    val background = if (isSelected) {
        Color(1430063896)
    } else {
        Color(2568165150L)
    }
    val border = if (isSelected) {
        UltraColors.Red
    } else {
        Color(687865855)
    }
    val focusBorder = UltraColors.Red
    val contentPadding = PaddingValues(horizontal = 10.dp * scale)
    // Keyed on onEpisode and ep, so the click lambda keeps its identity across recompositions
    // until either of them changes.
    val onClick = remember(onEpisode, ep) {
        { onEpisode(ep) }
    }
    // With row 0 focused the target is -1, which is outside visibleEpisodes, so focus jumps to the
    // selected season's chip. With row 3 focused it queues a move to row 2, which calls
    // episodePanelMoveFocus with the list state and requesters. The bounds come from
    // visibleEpisodes, not items. Both branches return true, reporting the key as handled.
    val onMoveUp = remember(
        focusMoves,
        focusedIndex,
        visibleEpisodes,
        listState,
        requesters,
        seasonRequesters,
        seasons,
        selectedSeasonDelegate
    ) {
        {
            val target = focusedIndex[0] - 1
            if (target in visibleEpisodes.indices) {
                focusMoves.moveTo(target) { i -> episodePanelMoveFocus(listState, requesters, i) }
            } else {
                seasonRequesters.getOrNull(seasons.indexOf(selectedSeasonDelegate.intValue))?.requestFocus()
            }
            true
        }
    }
    // On the last visible row the target falls out of range and nothing is queued, yet the key is
    // still reported as handled, so focus stays put; with five rows and row 4 focused, target 5 is
    // skipped.
    val onMoveDown = remember(focusMoves, focusedIndex, visibleEpisodes, listState, requesters) {
        {
            val target = focusedIndex[0] + 1
            if (target in visibleEpisodes.indices) {
                focusMoves.moveTo(target) { i -> episodePanelMoveFocus(listState, requesters, i) }
            }
            true
        }
    }
    // Writes this row's index into the shared array that the Up and Down handlers read, so they
    // move relative to the row that last gained focus.
    val onFocused = remember(focusedIndex, index) {
        { focusedIndex[0] = index }
    }
    // Left and Right are cancelled, so horizontal D-pad presses leave focus on this row; focusUp
    // is set only for row 0.
    TvFocusableBox(
        onClick = onClick,
        modifier = itemModifier,
        cornerRadius = cornerRadius,
        focusedBorderColor = focusBorder,
        borderColor = border,
        containerColor = background,
        contentPadding = contentPadding,
        focusRequester = itemRequester,
        focusLeft = FocusRequester.Cancel,
        focusRight = FocusRequester.Cancel,
        focusUp = seasonFocusRequester,
        onDpadUp = onMoveUp,
        onDpadDown = onMoveDown,
        onFocused = onFocused
    ) { focused ->
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp * scale, vertical = 8.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp * scale)
        ) {
            // The thumbnail tile's background changes with the focused flag passed into this
            // content lambda.
            Box(
                modifier = Modifier.size(62.dp * scale).clip(RoundedCornerShape(10.dp * scale)).background(
                    if (focused) Color(673720440) else Color(657767366)
                ),
                contentAlignment = Alignment.Center
            ) {
                // With a null or blank poster, the tile shows the episode number as text instead
                // of loading an image.
                if (ep.poster.isNullOrBlank()) {
                    Text(
                        text = ep.episodeNumber.toString(),
                        color = Color.White
                    )
                } else {
                    AsyncImage(
                        model = ep.poster,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            Column(
                modifier = Modifier.weight(1.0f)
            ) {
                // Number and title share one line and are cut with an ellipsis when too long.
                Text(
                    text = "${ep.episodeNumber} ${ep.title}",
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Only the selected row gets the spacer and the red bar under its title.
                if (isSelected) {
                    Spacer(
                        modifier = Modifier.height(6.dp * scale)
                    )
                    Box(
                        modifier = Modifier.fillMaxWidth().height(4.dp * scale).clip(RoundedCornerShape(2.dp * scale))
                            .background(UltraColors.Red)
                    )
                }
            }
        }
    }
}
