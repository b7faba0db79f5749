package br.com.torrevia.iptv.feature.live

/** Returns null for every track option. */
internal object LiveTrackPanelNullKey : (LiveTrackOption) -> Nothing? {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(item: LiveTrackOption): Nothing? = null
}
