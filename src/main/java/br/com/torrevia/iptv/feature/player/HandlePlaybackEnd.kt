/*
 * Decides what happens when playback reaches its end: it either starts the next episode in place
 * or hands the finished target back to the caller. Two values in Compose state guard the work. A
 * positive tick means an end was signalled, and a busy flag, which this function sets but never
 * clears, makes it act once. It first stops the seek preview work for the finished target. Then it
 * goes to startEpisode with the same player, panel, focus and visibility state, or to
 * onPlaybackFinished.
 */
package br.com.torrevia.iptv.feature.player

import android.util.Log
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

internal fun handlePlaybackEnd(
    playback: PlaybackTarget,
    nextEpisode: SeriesEpisodeEntity?,
    onPlaybackFinished: (PlaybackTarget) -> Unit,
    playbackEndedTick: MutableIntState,
    handlingPlaybackEnd: MutableState<Boolean>,
    provisioning: IptvProvisioning?,
    scope: CoroutineScope,
    seriesItem: State<CatalogItemEntity?>,
    catalog: CatalogRepository,
    playerManager: PlayerManager,
    playerReady: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    panel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    distributedPlayerView: MutableState<PlayerView?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
) {
                    // Does nothing when no end has been signalled yet, or when an earlier end is
                    // still being handled. For example, a tick of 0 on first composition returns
                    // right away.
                    if (playbackEndedTick.intValue <= 0 || handlingPlaybackEnd.value) return
                    // Set before any other work, so a second call with the same tick stops at the
                    // guard above.
                    handlingPlaybackEnd.value = true
                    // Runs before either branch, so preview work for the ended target stops
                    // whether the next episode starts or the screen is left.
                    cancelPreviewPipeline(playback, reason = "playback_ended")
                    // Autoplay applies only to an episode with a known successor. A movie, or a
                    // last episode whose nextEpisode is null, takes the else branch.
                    if (playback.type == "episode" && nextEpisode != null) {
                        Log.i("VodLifecycle", "ENDED action=next_episode nextS=${nextEpisode.seasonNumber} nextE=${nextEpisode.episodeNumber}")
                        // Keeps the current target and all player and UI state, and swaps in the
                        // next episode. The trailing false is passed positionally.
                        startEpisode(
                            provisioning = provisioning,
                            target = playback,
                            scope = scope,
                            seriesItem = seriesItem,
                            catalog = catalog,
                            playerManager = playerManager,
                            playerReady = playerReady,
                            controlsVisible = controlsVisible,
                            titleOnlyVisible = titleOnlyVisible,
                            panel = panel,
                            canShowPlayerControls = canShowPlayerControls,
                            distributedPlayerView = distributedPlayerView,
                            interactionTick = interactionTick,
                            playRequester = playRequester,
                            episode = nextEpisode,
                            false,
                        )
                    } else {
                        // The episode or movie distinction only changes the log text. Both cases
                        // make the same callback.
                        Log.i("VodLifecycle", "ENDED action=${if (playback.type == "episode") "return_series_details" else "return_movie_details"}")
                        // Leaves navigation after the finished item to the caller.
                        onPlaybackFinished(playback)
                    }
}
