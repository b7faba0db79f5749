package br.com.torrevia.iptv.feature.home

/**
 * An out-of-range index still throws, because the lookup runs before null is returned.
 */
private fun <T> indexedItemContentType(
    items: List<T>
): (Int) -> Any? = { index ->
    // The item is still looked up, but the content type is always null.
    items[index]
    null
}
