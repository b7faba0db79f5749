package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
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

/**
 * Item content for the live guide's category column. Pressing Right goes to the channel named by
 * guideInitialFocusKey, or to the first channel if that key has no requester. The target is null
 * when channels is empty.
 */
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * The index must be within items. A row is marked active when its id matches selectedCategory.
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
            pressedScale = 1.01f,
            cornerRadius = 8.dp,
            focusedColor = UltraColors.red,
            unfocusedBorder = if (isActive) UltraColors.red else Color(0x447D8594),
            unfocusedBackground = if (isActive) Color(0x99320D18) else Color(
                0x55101319,
            ),
            iconPadding = PaddingValues(horizontal = 11.dp),
            requester = categoryRequesters[category.id],
            backTarget = FocusRequester.Cancel,
            rightTarget = channelRequesters[guideInitialFocusKey] ?: channels.firstOrNull()?.let { channelRequesters[it.key] },
            onRepeatedMove = remember(categoryMoves, index, categoryListState, categoryRequesters, categories) {
                {
                    // Pressing Up on the first row does nothing, so focus stays on it. The move
                    // runs through categoryMoves so quick repeated presses happen one after
                    // another. Scrolling first brings the previous row into the list before its
                    // requester is asked for focus.
                    if (index > 0) {
                        categoryMoves.enqueue {
                            categoryListState.scrollToItem(index - 1)
                            categoryRequesters[categories[index - 1].id]?.requestFocus()
                        }
                    }
                }
            },
            onPressMove = remember(categoryMoves, index, categories, categoryListState, categoryRequesters) {
                {
                    // Pressing Down stops at categories.lastIndex. If the next category has no
                    // requester, the scroll still happens but focus does not move.
                    if (index < categories.lastIndex) {
                        categoryMoves.enqueue {
                            categoryListState.scrollToItem(index + 1)
                            categoryRequesters[categories[index + 1].id]?.requestFocus()
                        }
                    }
                }
            },
            autoFocus = false,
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

    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        // A compiled composable item lambda also takes the composer and its change flags.
        @Suppress("UNCHECKED_CAST")
        (itemContent as Any as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(p1, p2, p3, p4)
    }
}
