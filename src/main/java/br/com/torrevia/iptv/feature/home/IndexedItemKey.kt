/*
 * Turns a two-argument key function into a lookup by index alone over items.
 */
package br.com.torrevia.iptv.feature.home

private fun <T> indexedItemKey(
    key: (Int, T) -> Any,
    items: List<T>
): (Int) -> Any = { index ->
    key(index, items[index]);
}
