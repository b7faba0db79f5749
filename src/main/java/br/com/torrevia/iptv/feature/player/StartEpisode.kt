/*
 * Switches playback to a chosen series episode and resumes it from saved progress. It reads the
 * episode's progress, hides the controls, title and panel, and marks the player not ready. It then
 * hands PlayerManager a PlaybackTarget built from the episode and its parent series. When asked,
 * it reopens the controls afterwards with play focused.
 */
package br.com.torrevia.iptv.feature.player

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.ui.PlayerView

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import kotlinx.coroutines.CoroutineScope

internal suspend fun startEpisode(
    catalog: CatalogRepository,
    ep: SeriesEpisodeEntity,
    playerManager: PlayerManager,
    url: String?,
    series: CatalogItemEntity,
    playback: PlaybackTarget,
    showControlsAfterStart: Boolean,
    playerReady: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    titleOnlyVisible: MutableState<Boolean>,
    panel: MutableState<VodOverlayPanel>,
    canShowPlayerControls: Boolean,
    scope: CoroutineScope,
    distributedPlayerView: MutableState<PlayerView?>,
    interactionTick: MutableIntState,
    playRequester: FocusRequester,
) {
    // A null result means there is no saved progress, and the log then reports 0 and
    // completed=false.
    val saved = catalog.progress(ep.key)
    Log.i("VodLifecycle", "RESUME episode savedMs=${saved?.positionMs ?: 0L} completed=${saved?.completed == true}")
    playerReady.value = false
    controlsVisible.value = false
    titleOnlyVisible.value = false
    panel.value = VodOverlayPanel.NONE
    // Resume rule: a saved 120000 ms that is not completed starts at 120000, while completed or
    // absent progress starts at 0. The poster falls back to the episode's when the series poster
    // is blank, and a null url becomes empty.
    playerManager.playVod(
        target = PlaybackTarget(
            key = ep.key,
            title = ep.title,
            url = url.orEmpty(),
            type = "episode",
            subtitle = "${series.title} • T${ep.seasonNumber} E${ep.episodeNumber}",
            contentId = ep.id,
            categoryId = series.categoryId,
            poster = series.poster.ifBlank { ep.poster },
            containerExt = ep.containerExt,
            seriesId = series.id,
            seriesTitle = series.title,
            seasonNumber = ep.seasonNumber,
            episodeNumber = ep.episodeNumber,
            isAdult = playback.isAdult,
        ),
        startPositionMs = saved?.takeUnless { it.completed }?.positionMs ?: 0L,
    )
    // Whether the controls appear still depends on canShowPlayerControls, which is checked inside
    // showControlsAndFocusPlay.
    if (showControlsAfterStart) {
        showControlsAndFocusPlay(canShowPlayerControls, scope, distributedPlayerView, titleOnlyVisible, controlsVisible, interactionTick, playRequester)
    }
}
