/*
 * Turns a key function over index and item into an index-only key lambda by looking up
 * items[index].
 */
package br.com.torrevia.iptv.ui.components

import br.com.torrevia.iptv.core.database.CatalogItemEntity

/** Stable keys for filmography grid items. */
class ActorMoviesItemKey(
    private val key: (Int, CatalogItemEntity) -> Any,
    private val items: List<CatalogItemEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
