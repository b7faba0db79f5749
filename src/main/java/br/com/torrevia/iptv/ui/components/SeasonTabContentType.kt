/*
 * Gives every season tab a null content type after an index lookup.
 */
package br.com.torrevia.iptv.ui.components

internal class SeasonTabContentType(private val items: List<Int>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
