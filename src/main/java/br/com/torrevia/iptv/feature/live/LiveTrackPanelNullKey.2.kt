/*
 * Function that ignores its argument and always returns null as a key.
 */
package br.com.torrevia.iptv.feature.live

private val LiveTrackPanelNullKey: (Any?) -> Nothing? = { _: Any? -> null }
