/*
 * Binds one channel to a click callback, so invoking it passes that channel to onChannel.
 */
package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.database.CatalogItemEntity

private class ChannelClickAction(
    private val onChannel: (CatalogItemEntity) -> Unit,
    private val channel: CatalogItemEntity
) : () -> Unit {
    override fun invoke() {
        onChannel(channel)
    }
}
