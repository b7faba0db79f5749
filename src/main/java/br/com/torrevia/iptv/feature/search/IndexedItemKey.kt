/*
 * Adapts a two-argument key function to an index-only lookup over items.
 */
package br.com.torrevia.iptv.feature.search

class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
