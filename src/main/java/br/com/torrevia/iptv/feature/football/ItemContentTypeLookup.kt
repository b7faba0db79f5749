/*
 * Adapts a per-item content-type function into an index lookup over the items list.
 */
package br.com.torrevia.iptv.feature.football

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
