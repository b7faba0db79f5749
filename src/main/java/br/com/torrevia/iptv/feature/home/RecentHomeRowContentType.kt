package br.com.torrevia.iptv.feature.home

import br.com.torrevia.iptv.core.database.CatalogItemEntity

class RecentHomeRowContentType(private val items: List<CatalogItemEntity>) : (Int) -> Any? {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Every index maps to content type null, so all cards share one reuse type.
        items[index]
        return null
    }
}
