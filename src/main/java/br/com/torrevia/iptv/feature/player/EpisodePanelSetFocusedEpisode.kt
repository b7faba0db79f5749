/*
 * Stores its fixed row index in slot zero of the focus array.
 */
package br.com.torrevia.iptv.feature.player

internal class EpisodePanelSetFocusedEpisode(
    private val focusedIndex: IntArray,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        focusedIndex[0] = index
    }
}
