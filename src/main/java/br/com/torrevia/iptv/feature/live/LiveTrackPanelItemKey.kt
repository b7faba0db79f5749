package br.com.torrevia.iptv.feature.live

/** Looks up the lazy-list key of a track option by its index. */
internal class LiveTrackPanelItemKey(
    private val key: (LiveTrackOption) -> Any?,
    private val items: List<LiveTrackOption>
) : (Int) -> Any? {
    /**
     * Keys must be unique across items; the index must be in range.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
