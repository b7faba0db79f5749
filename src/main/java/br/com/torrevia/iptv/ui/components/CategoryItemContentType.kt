/*
 * Content-type function for a lazy list: it indexes the item list, which throws on an out-of-range
 * index, and always returns null.
 */
package br.com.torrevia.iptv.ui.components

import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class CategoryItemContentType(
    private val items: List<CatalogItemEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
