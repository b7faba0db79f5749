/*
 * Binds a channel and the catalog into a no-argument callback that runs toggleLiveFavorite for
 * that channel.
 */
package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository

internal class ToggleFavoriteAction(
    private val channel: CatalogItemEntity,
    private val catalog: CatalogRepository
): () -> Unit {

    override fun invoke() {
        toggleLiveFavorite(catalog, channel)
    }
}
