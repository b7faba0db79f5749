/*
 * Turns a key function of index and item into an index-only key lookup over the given list.
 */
package br.com.torrevia.iptv.feature.home

import br.com.torrevia.iptv.core.database.CatalogItemEntity

class RecentHomeRowKeys(
    private val key: (Int, CatalogItemEntity) -> Any,
    private val items: List<CatalogItemEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
