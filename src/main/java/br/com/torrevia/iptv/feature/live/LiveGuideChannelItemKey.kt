package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class LiveGuideChannelItemKey(
    private val key: (Int, CatalogItemEntity) -> Any,
    private val items: List<CatalogItemEntity>,
) : (Int) -> Any? {
    /**
     * Returns the caller's key for the channel at position p1. The position must index items.
     */
    override fun invoke(
        p1: Int,
    ): Any? {
        val channel = items[p1]
        return key(p1, channel)
    }
}
