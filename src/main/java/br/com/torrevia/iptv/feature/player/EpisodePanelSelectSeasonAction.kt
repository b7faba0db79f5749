/*
 * Marks its fixed season as selected in the shared state via setEpisodePanelSelectedSeason when
 * run.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableIntState

internal class EpisodePanelSelectSeasonAction(
    private val season: Int,
    private val selectedSeason: MutableIntState
) : () -> Unit {
    override fun invoke() {
        setEpisodePanelSelectedSeason(selectedSeason, season)
    }
}
