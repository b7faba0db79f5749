/*
 * Loads the details and category name for a playback and publishes them together as one
 * produceState value. A failed lookup leaves the details null or the category empty, so no
 * exception escapes.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal suspend fun ProduceStateScope<Pair<MovieDetails?, String>>.loadInfoBundle(
    playback: PlaybackTarget,
    seriesItem: State<CatalogItemEntity?>,
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
) {
    // Any playback type other than "episode" is treated as a movie.
    val catalogType = when (playback.type) {
        "episode" -> "series"
        else -> "movie"
    }
    val item = if (catalogType == "series") {
        seriesItem.value
    } else {
        // Movies are looked up by content id, while a series item comes from the caller's state.
        runCatching { catalog.findById("movie", playback.contentId) }.getOrNull()
    }
    val details = item?.let {
        runCatching {
            if (catalogType == "movie") {
                catalog.movieDetails(provisioning, it)
            } else {
                catalog.seriesDetails(provisioning, it)
            }
        }.getOrNull()
    }
    val category = runCatching { catalog.categoryName(catalogType, playback.categoryId) }.getOrDefault("")
    value = details to category
}
