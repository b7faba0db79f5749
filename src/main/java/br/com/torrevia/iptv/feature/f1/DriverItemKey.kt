/*
 * Builds the key for index i by calling key with i and the driver items[i].
 */
package br.com.torrevia.iptv.feature.f1

import br.com.torrevia.iptv.data.f1.F1Driver

private class DriverItemKey(
    val key: (Int, Any?) -> Any,
    val items: List<F1Driver>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key.invoke(i, items[i])
}
