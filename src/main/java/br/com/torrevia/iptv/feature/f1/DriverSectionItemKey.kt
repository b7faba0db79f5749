/*
 * Generic index-to-key adapter: calls key with i and items[i].
 */
package br.com.torrevia.iptv.feature.f1

private class DriverSectionItemKey<T>(
    val key: (Int, T) -> Any,
    val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key.invoke(i, items[i])
}
