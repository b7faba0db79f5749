/*
 * Adapts a two-argument key function to the index-only shape by looking up items[index] and
 * passing both to it.
 */
package br.com.torrevia.iptv.ui.components

import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class IndexedItemKey(
    private val key: (Int, CatalogItemEntity) -> Any,
    private val items: List<CatalogItemEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
