/*
 * Turns Up and Down key presses into one-row focus moves in a lazy football list. The start row
 * comes from focusedIndex, mapped through the focus queue's current index, and each queued move
 * scrolls the list and focuses that row's requester.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation

internal class FootballDpadKeyHandler(
    private val focusedIndex: IntArray,
    private val focusMoves: DpadFocusQueue,
    private val rows: List<Any?>,
    private val state: LazyListState,
    private val requesters: List<FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        onKeyEvent(event)

    fun onKeyEvent(event: KeyEvent): Boolean {
        val direction = when {
            event.key == Key.DirectionDown -> +1
            event.key == Key.DirectionUp -> -1
            else -> 0
        }
        val directionKeyDown = direction != 0 && event.type == KeyEventType.KeyDown
        // Key releases and keys other than Up or Down return false, so other handlers still
        // receive them.
        return if (!directionKeyDown) false else focusedIndex[0].takeIf { it >= 0 }
            ?.let { focusMoves.currentIndex(it) }
            ?.plus(direction)
            ?.let { target ->
                when {
                    // Example: row 0 with Up gives a target of -1, which is outside rows, so the
                    // handler returns false.
                    target in rows.indices -> {
                        focusMoves.moveTo(target) { index ->
                            DpadNavigation.focusListItem(state, index, requesters[index])
                        }
                        true
                    }
                    // Down past the last row is still consumed.
                    direction > 0 -> true
                    else -> false
                }
            } ?: false
    }
}
