package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class LiveGuideChannelItemKey(
    private val key: (Int, CatalogItemEntity) -> Any,
    private val items: List<CatalogItemEntity>,
) : (Int) -> Any? {
    /**
     * Returns the caller's key for the channel at position index. The position must index items.
     */
    override fun invoke(
        index: Int,
    ): Any? {
        val channel = items[index]
        return key(index, channel)
    }
}
