/*
 * Handles D-pad up and down presses on the history list: a key-down becomes a one-row step from
 * the index the focus queue reports for the focused slot, and in-range steps are queued as a focus
 * move using the list state and per-row focus requesters.
 */
package br.com.torrevia.iptv.feature.history

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

/**
 * D-pad para cima/baixo na lista de histórico.
 */
class HistoryDpadKeyHandler(
    private val dpadMoves: DpadFocusQueue,
    private val dpadFocused: IntArray,
    private val rows: List<WatchProgressEntity>,
    private val listState: LazyListState,
    private val rowRequesters: Map<String, FocusRequester>,
    private val rowKeys: List<String>,
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        val delta = when (keyEvent.key) {
            Key.DirectionDown -> 1
            Key.DirectionUp -> -1
            else -> 0
        }
        // Key-up events and any other key return false so they pass on unhandled.
        if (keyEvent.type != KeyEventType.KeyDown || delta == 0) return false

        val target = dpadMoves.currentIndex(dpadFocused[0]) + delta
        // If currentIndex reports 3 and Down is pressed, the target is 4: with five rows it moves,
        // and with four it falls through to the end-of-list rule.
        return if (target in rows.indices) {
            dpadMoves.moveTo(target, ListDpadFocusAction(listState, rowRequesters, rowKeys))
            true
        } else {
            // No fim da lista o "baixo" é consumido; no topo o "cima" segue adiante.
            delta > 0
        }
    }
}
