/*
 * Draws one category row of the live guide as a focusable TV box and exposes it as a composable
 * that a lazy list calls with its item scope and index. Clicking the row passes its category to
 * onCategory. D-pad Up and Down send focus to the neighbouring category through the shared
 * DpadFocusQueue, and Right jumps into the channel list. The row whose id equals selectedCategory
 * is drawn as active, with a red border and a darker fill.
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
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.theme.UltraColors

internal class LiveGuideCategoryItem(
    private val items: List<CategoryEntity>,
    private val selectedCategory: String,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val channelRequesters: Map<String, FocusRequester>,
    private val guideInitialFocusKey: String?,
    private val channels: List<CatalogItemEntity>,
    private val onCategory: (CategoryEntity) -> Unit,
    private val categoryMoves: DpadFocusQueue,
    private val categoryListState: LazyListState,
    private val categories: List<CategoryEntity>,
) {
    /**
     * Focus to the right goes first to the requester for guideInitialFocusKey, then to the first
     * channel's requester, and is null when neither exists. Left is cancelled, so focus cannot
     * leave the list on that side.
     */
    private val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val category = items[index]
        val isActive = category.id == selectedCategory

        TvFocusableBox(
            onClick = remember(onCategory, category) { { onCategory(category) } },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .padding(bottom = 5.dp),
            focusedScale = 1.01f,
            cornerRadius = 8.dp,
            focusedBorderColor = UltraColors.red,
            borderColor = if (isActive) UltraColors.red else Color(0x447D8594),
            containerColor = if (isActive) Color(0x99320D18) else Color(
                0x55101319,
            ),
            contentPadding = PaddingValues(horizontal = 11.dp),
            requester = categoryRequesters[category.id],
            focusLeft = FocusRequester.Cancel,
            focusRight = channelRequesters[guideInitialFocusKey] ?: channels.firstOrNull()?.let { channelRequesters[it.key] },
            onDpadUp = remember(categoryMoves, index, categoryListState, categoryRequesters, categories) {
                {
                    // Pressing Up on the first row does nothing, so focus stays on it. The move
                    // runs through categoryMoves so a burst of presses collapses into the latest
                    // move. Scrolling first brings the previous row into the list before its
                    // requester is asked for focus.
                    if (index > 0) {
                        // The queue gets the target index and a block to run. The block can call
                        // the suspending scrollToItem, so it runs as a coroutine.
                        categoryMoves.moveTo(index - 1) {
                            categoryListState.scrollToItem(index - 1)
                            // The neighbour is looked up in categories, not items, and the safe
                            // call skips focus when no requester is registered for that id.
                            categoryRequesters[categories[index - 1].id]?.requestFocus()
                        }
                    }
                    // The result is true in both branches, so the press is reported as handled
                    // even when the row is first and nothing moves.
                    true
                }
            },
            onDpadDown = remember(categoryMoves, index, categories, categoryListState, categoryRequesters) {
                {
                    // The bound is categories.lastIndex. With 5 categories, index 4 is the last
                    // row and a Down press there does nothing.
                    if (index < categories.lastIndex) {
                        categoryMoves.moveTo(index + 1) {
                            categoryListState.scrollToItem(index + 1)
                            categoryRequesters[categories[index + 1].id]?.requestFocus()
                        }
                    }
                    // As with Up, the press counts as handled even on the last row.
                    true
                }
            },
            content = {
                LiveListRow(
                    primary = category.name,
                    secondary = "",
                    selected = isActive,
                    showLogo = false,
                )
            },
        )
    }

    /**
     * A call site writes item(this, index) inside its items block, and that call runs itemContent
     * with the given scope as receiver.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = itemContent(scope, index)
}
