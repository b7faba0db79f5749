/*
 * Runs only the newest focus request: moveTo cancels the previous coroutine and records its
 * target, which currentIndex returns until focus completes.
 */
package br.com.torrevia.iptv.core.performance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Coalesces a rapid D-pad burst into a single focus operation for the latest requested index.
 */
class DpadFocusQueue(private val scope: CoroutineScope) {
    private var job: Job? = null
    private var pendingIndex: Int? = null
    private var generation = 0L

    fun currentIndex(focusedIndex: Int): Int = pendingIndex ?: focusedIndex

    fun moveTo(index: Int, focus: suspend (Int) -> Unit) {
        val ticket = ++generation
        pendingIndex = index
        job?.cancel()
        job = scope.launch {
            try {
                focus(index)
            } finally {
                // A cancelled older job reaches this finally after a newer moveTo, and the ticket
                // check stops it from clearing the newer index.
                if (ticket == generation) pendingIndex = null
            }
        }
    }

    fun cancel() {
        generation++
        job?.cancel()
        pendingIndex = null
    }
}
