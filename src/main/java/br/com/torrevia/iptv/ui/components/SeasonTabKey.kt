/*
 * Builds each season tab's key by passing its index and season value to key.
 */
package br.com.torrevia.iptv.ui.components

internal class SeasonTabKey(private val key: (Int, Any?) -> Any, private val items: List<Int>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
