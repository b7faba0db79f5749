/*
 * Turns a per-option key function into an index-based key lookup over the list.
 */
package br.com.torrevia.iptv.feature.live

private class LiveTrackPanelKey(
    private val key: (LiveTrackOption) -> Any,
    private val items: List<LiveTrackOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
