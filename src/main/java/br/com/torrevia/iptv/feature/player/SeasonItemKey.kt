/*
 * Turns a two-argument key function into a key lookup by index alone.
 */
package br.com.torrevia.iptv.feature.player

private class SeasonItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
