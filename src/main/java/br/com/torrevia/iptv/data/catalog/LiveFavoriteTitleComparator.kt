package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity

/**
 * Orders catalog items by title, ignoring case by comparing lowercased titles, so "abc" equals
 * "ABC".
 */
internal class LiveFavoriteTitleComparator<T> : Comparator<CatalogItemEntity> {
    override fun compare(a: CatalogItemEntity, b: CatalogItemEntity): Int {
        return compareValues(a.title.lowercase(), b.title.lowercase())
    }
}
