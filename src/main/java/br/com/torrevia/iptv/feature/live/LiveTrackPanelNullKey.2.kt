package br.com.torrevia.iptv.feature.live

/**
 * Returns null for every argument, whatever its value.
 */
private object LiveTrackPanelNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
