package br.com.torrevia.iptv.feature.history

import br.com.torrevia.iptv.core.database.WatchProgressEntity

/**
 * LazyColumn content-type provider — every row has no content type (`null`).
 */
class RowContentTypeProvider(private val items: List<WatchProgressEntity>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws for an index outside items, as the key provider does.
        items[index]
        return null
    }
}
