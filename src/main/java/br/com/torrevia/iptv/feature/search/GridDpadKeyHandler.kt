/*
 * Turns D-pad key-downs into moves inside a 5-column results grid. The starting index comes from
 * DpadFocusQueue, seeded with the last focused index in the shared array; Up and Down targets come
 * from DpadNavigation, while Left and Right stay within the current row. A valid target goes to
 * the queue, which runs the scroll-and-focus step for it.
 */
package br.com.torrevia.iptv.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation

internal class GridDpadKeyHandler(
    private val dpadMoves: DpadFocusQueue,
    private val dpadFocused: IntArray,
    private val displayItems: List<CatalogItemEntity>,
    private val gridState: LazyGridState,
    private val posterRequesters: Map<String, FocusRequester>,
    private val displayKeys: List<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val currentIndex = dpadMoves.currentIndex(focusedIndex = dpadFocused[0])
        // The results grid has 5 columns.
        val targetIndex = when (event.key) {
            Key.DirectionDown -> DpadNavigation.verticalTarget(
                currentIndex = currentIndex,
                itemCount = displayItems.size,
                columns = 5,
                rowDelta = 1
            )
            Key.DirectionUp -> DpadNavigation.verticalTarget(
                currentIndex = currentIndex,
                itemCount = displayItems.size,
                columns = 5,
                rowDelta = -1
            )
            Key.DirectionRight -> (currentIndex + 1)
                .takeIf { it < displayItems.size && it / 5 == currentIndex / 5 }
            Key.DirectionLeft -> (currentIndex - 1)
                .takeIf { it >= 0 && it / 5 == currentIndex / 5 }
            else -> null
        }
        return if (targetIndex != null) {
            dpadMoves.moveTo(targetIndex) { index ->
                val targetRequester = posterRequesters[displayKeys[index]]
                DpadNavigation.focusGridItem(
                    state = gridState,
                    index = index,
                    requester = targetRequester
                )
            }
            true
        } else {
            // With no target, Down and Right are still consumed at the edge, but Up and Left
            // return false so other handlers can take them.
            event.key == Key.DirectionDown || event.key == Key.DirectionRight
        }
    }
}
