/*
 * Returns a null content type for each grid index after reading its item.
 */
package br.com.torrevia.iptv.feature.search

class SearchGridContentType(
    private val items: List<Any>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
