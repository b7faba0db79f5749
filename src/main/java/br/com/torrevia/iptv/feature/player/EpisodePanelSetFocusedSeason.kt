/*
 * Stores its fixed tab index in slot zero of the season focus array.
 */
package br.com.torrevia.iptv.feature.player

internal class EpisodePanelSetFocusedSeason(
    private val focusedSeason: IntArray,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        focusedSeason[0] = index
    }
}
