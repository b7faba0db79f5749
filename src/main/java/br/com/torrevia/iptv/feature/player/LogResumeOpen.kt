/*
 * Writes one log line with the saved watch progress of a target as it opens, reading it from the
 * catalog repository.
 */
package br.com.torrevia.iptv.feature.player

import android.util.Log
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun logResumeOpen(playback: PlaybackTarget, catalog: CatalogRepository) {
    // An exception from the lookup becomes null, which logs as 0 ms and completed=false instead of
    // failing the open.
    val progress: WatchProgressEntity? = runCatching { catalog.progress(playback.key) }.getOrNull()
    Log.i(
        "VodLifecycle",
        "RESUME_OPEN savedMs=${progress?.positionMs ?: 0L} durationMs=${progress?.durationMs ?: 0L} completed=${progress?.completed == true}",
    )
}
