/*
 * Gives a lazy channel list a content type for each index, which is null for every index.
 */
package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class LiveGuideChannelContentType(
    private val items: List<CatalogItemEntity>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        val channel = items[index]
        return null
    }
}
