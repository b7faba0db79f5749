/*
 * Serves as a key-event callback for a top nav item and moves focus sideways when a neighbouring
 * route exists. A side counts as present when its route is non-null. Its FocusRequester only
 * receives the request, so a null requester still consumes the key without moving focus.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import br.com.torrevia.iptv.core.model.AppRoute

/** Moves focus to the neighbouring top nav item on left/right key presses. */
internal class TopNavKeyHandler(
    private val leftRoute: AppRoute?,
    private val rightRoute: AppRoute?,
    private val focusLeft: FocusRequester?,
    private val focusRight: FocusRequester?,
    private val rowScope: RowScope
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types pass through unhandled, so each press acts once, on
        // key-down.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionLeft -> {
                val target = leftRoute
                if (target != null) {
                    // runCatching swallows the exception requestFocus throws when the requester is
                    // not attached, and the key still counts as consumed.
                    focusLeft?.let { runCatching { it.requestFocus() } }
                    true
                } else {
                    // With no left neighbour, false leaves the key to other handlers.
                    false
                }
            }
            Key.DirectionRight -> {
                val target = rightRoute
                if (target != null) {
                    focusRight?.let { runCatching { it.requestFocus() } }
                    true
                } else {
                    // Same as the left edge: the key goes on to other handlers.
                    false
                }
            }
            else -> false
        }
    }
}
