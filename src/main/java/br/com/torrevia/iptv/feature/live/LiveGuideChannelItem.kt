/*
 * Draws one channel row of the live guide as a focusable TV box, called by a lazy list with its
 * item scope and index. A click passes the channel to onChannel and a long press passes it to
 * onToggleFavorite. D-pad Up and Down move through channels via channelMoves, and Left returns to
 * the selected category. When a row gains focus while off screen, it is scrolled into view. The
 * status line under the title comes from formatChannelStatusLine, using the channel's EPG entry,
 * its favourite flag and whether it is the current channel.
 */
package br.com.torrevia.iptv.feature.live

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
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.theme.UltraColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiveGuideChannelItem(
    private val items: List<CatalogItemEntity>,
    private val currentChannelKey: String?,
    private val channelRequesters: Map<String, FocusRequester>,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val selectedCategory: String,
    private val categories: List<CategoryEntity>,
    private val onChannel: (CatalogItemEntity) -> Unit,
    private val channelMoves: DpadFocusQueue,
    private val channelListState: LazyListState,
    private val channels: List<CatalogItemEntity>,
    private val navigationScope: CoroutineScope,
    private val onToggleFavorite: (CatalogItemEntity) -> Unit,
    private val epgByChannel: Map<String, EpgNow>,
    private val favoriteKeys: Set<String>,
) {
    /**
     * A row is active when its key equals currentChannelKey. Left focus prefers the requester of
     * selectedCategory, then falls back to the first category's requester, and is null when there
     * are no categories.
     */
    private val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val channel = items[index]
        val isActive = channel.key == currentChannelKey

        TvFocusableBox(
            onClick = remember(onChannel, channel) { { onChannel(channel) } },
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(bottom = 5.dp),
            focusedScale = 1.01f,
            cornerRadius = 8.dp,
            focusedBorderColor = UltraColors.red,
            borderColor = if (isActive) UltraColors.red else Color(0x447D8594),
            containerColor = if (isActive) Color(0x99320D18) else Color(
                0x55101319,
            ),
            contentPadding = PaddingValues(horizontal = 12.dp),
            requester = channelRequesters[channel.key],
            focusLeft = categoryRequesters[selectedCategory] ?: categories.firstOrNull()?.let { categoryRequesters[it.id] },
            focusRight = FocusRequester.Cancel,
            onDpadUp = remember(channelMoves, index, channelListState, channelRequesters, channels) {
                {
                    // Pressing Up on the first channel is ignored. Moves run through
                    // channelMoves and scroll before asking for focus, so the target row exists
                    // when its requester is called.
                    if (index > 0) {
                        // The queue receives the target index and a block to run. Scrolling comes
                        // before requestFocus so that the row is laid out when focus is asked for.
                        channelMoves.moveTo(index - 1) {
                            channelListState.scrollToItem(index - 1)
                            // The neighbour's key comes from channels rather than items, and no
                            // focus is requested when that key has no requester.
                            channelRequesters[channels[index - 1].key]?.requestFocus()
                        }
                    }
                    // True is returned even on the first row, so the press is always reported as
                    // handled.
                    true
                }
            },
            onDpadDown = remember(channelMoves, index, channels, channelListState, channelRequesters) {
                {
                    // With 10 channels, lastIndex is 9, so only rows 0 to 8 move down.
                    if (index < channels.lastIndex) {
                        channelMoves.moveTo(index + 1) {
                            channelListState.scrollToItem(index + 1)
                            channelRequesters[channels[index + 1].key]?.requestFocus()
                        }
                    }
                    // As with Up, the press is reported as handled on the last row as well.
                    true
                }
            },
            onFocused = remember(channelListState, index, navigationScope) {
                {
                    // Bring the focused row into view when it is off screen.
                    val visible = channelListState.layoutInfo.visibleItemsInfo.any { it.index == index }
                    // visibleItemsInfo reflects the last layout and includes rows that are only
                    // partly visible, so a partly shown row is not scrolled.
                    if (!visible) {
                        // scrollToItem suspends, so it is launched in navigationScope because the
                        // focus callback cannot suspend. It brings the index to the start of the
                        // list.
                        navigationScope.launch { channelListState.scrollToItem(index) }
                    }
                }
            },
            onLongClick = remember(onToggleFavorite, channel) { { onToggleFavorite(channel) } },
            content = {
                LiveListRow(
                    primary = channel.title,
                    secondary = formatChannelStatusLine(
                        channel = channel,
                        epgNow = epgByChannel[channel.key],
                        favorite = channel.key in favoriteKeys,
                        selected = isActive,
                    ),
                    selected = isActive,
                    logoUrl = channel.poster
                )
            },
        )
    }

    /**
     * A call site writes item(this, index), which runs itemContent with that scope as its
     * receiver.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = itemContent(scope, index)
}
