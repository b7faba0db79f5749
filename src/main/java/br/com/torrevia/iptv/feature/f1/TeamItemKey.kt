/*
 * Builds the key for index i by calling key with i and items[i].
 */
package br.com.torrevia.iptv.feature.f1

import br.com.torrevia.iptv.data.f1.F1Team

private class TeamItemKey(
    val key: (Int, Any?) -> Any,
    val items: List<F1Team>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key.invoke(i, items[i])
}
