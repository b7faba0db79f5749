/*
 * Binds one channel to the favorite toggle as a no-argument callback that passes it to
 * onToggleFavorite.
 */
package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class ToggleChannelFavoriteAction(
    private val onToggleFavorite: (CatalogItemEntity) -> Unit,
    private val channel: CatalogItemEntity,
) : () -> Unit {
    override operator fun invoke() {
        onToggleFavorite(channel)
    }
}
