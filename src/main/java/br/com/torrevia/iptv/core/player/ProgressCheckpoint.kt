/*
 * Merges a new watch-progress record with the stored one for the same content, keeping whichever
 * has the later updatedAt and recomputing completion.
 */
package br.com.torrevia.iptv.core.player

import br.com.torrevia.iptv.core.database.WatchProgressEntity

object ProgressCheckpoint {
    fun merge(incoming: WatchProgressEntity, previous: WatchProgressEntity?): WatchProgressEntity {
        if (previous == null || previous.contentKey != incoming.contentKey) return incoming
        if (previous.updatedAt > incoming.updatedAt) return previous

        val incomingDuration = incoming.durationMs.takeIf { it > 0L }
        val duration = incomingDuration ?: previous.durationMs
        val remaining = duration - incoming.positionMs
        // Example: duration 3,600,000 at position 3,560,000 leaves 40,000, so it counts as
        // completed; a 60,000 clip at 57,000 reaches 95% instead.
        val nearEnd = duration > 0L && remaining <= 45_000L
        val byPercentage = duration > 0L &&
            incoming.positionMs * 100 / duration.coerceAtLeast(1) >= 95

        return incoming.copy(
            durationMs = duration,
            completed = nearEnd || byPercentage,
        )
    }
}
