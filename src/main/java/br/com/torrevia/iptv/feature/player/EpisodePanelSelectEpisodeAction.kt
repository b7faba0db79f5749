/*
 * Binds a single episode to the selection callback, forwarding it unchanged each time the action
 * runs.
 */
package br.com.torrevia.iptv.feature.player

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity

internal class EpisodePanelSelectEpisodeAction(
    private val onEpisode: (SeriesEpisodeEntity) -> Unit,
    private val episode: SeriesEpisodeEntity
) : () -> Unit {
    override fun invoke() {
        onEpisode(episode)
    }
}
