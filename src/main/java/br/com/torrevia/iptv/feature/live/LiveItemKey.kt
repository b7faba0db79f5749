/*
 * Key provider for the live list that passes each index and the item at that index to the supplied
 * key function.
 */
package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.database.CatalogItemEntity

private class LiveItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<CatalogItemEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
