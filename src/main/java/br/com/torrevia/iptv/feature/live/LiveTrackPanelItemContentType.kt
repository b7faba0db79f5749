/*
 * Maps a list index to its track option's content type through the given function.
 */
package br.com.torrevia.iptv.feature.live

internal class LiveTrackPanelItemContentType(
    private val contentType: (LiveTrackOption) -> Any?,
    private val items: List<LiveTrackOption>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
