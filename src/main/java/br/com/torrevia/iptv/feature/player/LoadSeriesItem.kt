/*
 * Resolves the parent series catalog entry for an episode playback target into a produced state,
 * or null when there is none.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.ProduceStateScope

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun loadSeriesItem(
    scope: ProduceStateScope<CatalogItemEntity?>,
    playback: PlaybackTarget,
    catalog: CatalogRepository,
) {
    // Only episode targets with a non-blank seriesId look up a series; every other target
    // publishes null.
    if (playback.type != "episode" || playback.seriesId.isBlank()) {
        scope.value = null
    } else {
        scope.value = runCatching {
            // A failed lookup also publishes null, the same as the non-episode case.
            catalog.findById("series", playback.seriesId)
        }.getOrNull()
    }
}
