/*
 * Handles seek-control keys and reacts only to releasing Left or Right. On release it zeroes the
 * shared direction, hold-start and last-applied states, then calls onSeekCommit and consumes the
 * event. Key-down of those arrows and all other keys return false, which leaves them unconsumed.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SeekControlKeyHandler(
    private val onSeekCommit: () -> Unit,
    private val seekDirection: MutableIntState,
    private val seekHoldStartedAt: MutableLongState,
    private val lastSeekAppliedAt: MutableLongState
) : Function1<KeyEvent, Boolean> {

    override operator fun invoke(event: KeyEvent): Boolean {
        if (event.key == Key.DirectionLeft || event.key == Key.DirectionRight) {
            // Releasing the key ends the hold and commits the seek
            if (event.type == KeyEventType.KeyUp) {
                // The states are reset before the callback runs, so onSeekCommit sees them already
                // zeroed.
                seekDirection.intValue = 0
                seekHoldStartedAt.longValue = 0L
                lastSeekAppliedAt.longValue = 0L
                onSeekCommit()
                return true
            }
            return false
        }
        return false
    }
}
