/*
 * Adapts a per-option content-type function into an index-based lookup over a fixed option list.
 */
package br.com.torrevia.iptv.feature.live

private class LiveTrackPanelContentType(
    private val contentType: (LiveTrackOption) -> Any?,
    private val items: List<LiveTrackOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
