/*
 * Content-type provider for the live list that returns null for every index, so all rows are
 * treated as one type.
 */
package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.database.CatalogItemEntity

private class LiveItemContentType(
    private val items: List<CatalogItemEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Channel items carry no content type.
        return null
    }
}
