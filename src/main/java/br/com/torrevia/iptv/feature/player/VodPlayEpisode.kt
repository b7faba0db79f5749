/*
 * Adapts playEpisode to a callback taking one SeriesEpisodeEntity. The constructor captures
 * fourteen values: provisioning and playback data, a coroutine scope, the catalog repository and
 * player manager, Compose state holders, a flag and a focus requester. invoke forwards all of
 * them, with the episode last.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.ui.PlayerView

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import kotlinx.coroutines.CoroutineScope

internal class VodPlayEpisode(
    private val provisioning: IptvProvisioning,
    private val playback: PlaybackTarget,
    private val scope: CoroutineScope,
    private val seriesItem: State<CatalogItemEntity?>,
    private val catalog: CatalogRepository,
    private val playerManager: PlayerManager,
    private val playerReady: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val titleOnlyVisible: MutableState<Boolean>,
    private val panel: MutableState<VodOverlayPanel>,
    private val canShowPlayerControls: Boolean,
    private val distributedPlayerView: MutableState<PlayerView?>,
    private val interactionTick: MutableIntState,
    private val playRequester: FocusRequester,
) : (SeriesEpisodeEntity) -> Unit {
    override fun invoke(episode: SeriesEpisodeEntity) {
            // The order must match playEpisode's parameters: playerReady, controlsVisible and
            // titleOnlyVisible share a type, so a swap would still compile.
            playEpisode(provisioning, playback, scope, seriesItem, catalog, playerManager, playerReady, controlsVisible, titleOnlyVisible, panel, canShowPlayerControls, distributedPlayerView, interactionTick, playRequester, episode) 
    }
}
