/*
 * Wires the fullscreen live player's guide overlay and a set of small helpers that change overlay
 * state held by the caller. The guide composable builds three remembered callbacks for group
 * selection, favorite toggling and playback, then hands them and the guide data to
 * LiveGuideOverlay. Playing from the guide calls playChannel, clears the guide flag and then calls
 * showLiveOptions. The panel helpers and updateOverlayFlag each write one value and then call
 * interact with the same overlay visibility, manual settings and interaction id holders. A Float
 * extension computes a scaled height with a lower bound.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope

// Guide overlay shown over the fullscreen player. Playing a channel from the guide
// closes the guide and brings up the live options.
@Composable
private fun LiveFullscreenOverlayContent(
    groups: List<String>,
    groupListState: LazyListState,
    groupRequester: FocusRequester,
    groupChannels: SnapshotStateMap<String, List<CatalogItemEntity>>,
    groupPages: SnapshotStateMap<String, Int>,
    favoriteIds: State<Set<String>>,
    repository: CatalogRepository,
    currentTarget: State<PlaybackTarget?>,
    screenStateStore: ScreenStateStore,
    provisioning: IptvProvisioning,
    playerManager: PlayerManager,
    tvMode: Boolean,
    scope: CoroutineScope,
    selectedGroup: MutableState<String>,
    channelsForGuide: MutableState<List<CatalogItemEntity>>,
    loadedGroups: State<Set<String>>,
    favoriteGroupChannels: MutableState<Map<String, List<CatalogItemEntity>>>,
    favoriteChannels: MutableState<List<CatalogItemEntity>>,
    overlayVisible: MutableState<Boolean>,
    overlayInteractionId: MutableIntState,
    playbackMessage: MutableState<String?>,
    optionsRequester: FocusRequester,
    guideVisible: MutableState<Boolean>,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        // Keyed on nothing, so one lambda is kept while this composable stays in composition. It
        // writes through the selectedGroup state object, and the guide reads selectedGroup.value
        // again on the next recomposition.
        val onSelectedGroupChange: (String) -> Unit = remember {
            { group -> selectedGroup.value = group }
        }
        // Rebuilt only when favoriteIds or repository change. The other state holders it forwards
        // are taken from the composition where it was built. The tapped channel goes to
        // toggleFavorite as its last argument.
        val onToggleFavorite: (CatalogItemEntity) -> Unit = remember(favoriteIds, repository) {
            { channel ->
                toggleFavorite(
                    repository,
                    favoriteIds,
                    favoriteGroupChannels,
                    favoriteChannels,
                    overlayVisible,
                    overlayInteractionId,
                    channel,
                )
            }
        }
        // Keyed on the seven values listed. The MutableState holders and focus requesters it also
        // forwards to playChannel are not keys.
        val onPlayFromGuide: (CatalogItemEntity) -> Unit = remember(
            currentTarget,
            screenStateStore,
            repository,
            provisioning,
            playerManager,
            tvMode,
            scope,
        ) {
            { channel ->
                playChannel(
                    screenStateStore,
                    repository,
                    provisioning,
                    playerManager,
                    currentTarget,
                    favoriteChannels,
                    selectedGroup,
                    playbackMessage,
                    overlayVisible,
                    tvMode,
                    scope,
                    overlayInteractionId,
                    optionsRequester,
                    channel,
                )
                // The guide flag is cleared after playChannel returns and before showLiveOptions
                // runs, so the options are shown with the guide already marked hidden.
                guideVisible.value = false
                showLiveOptions(tvMode, scope, overlayVisible, overlayInteractionId, optionsRequester)
            }
        }
        // Reading .value here means this composable recomposes when selectedGroup,
        // channelsForGuide, currentTarget or loadedGroups change. With no current target, the
        // guide receives an empty key.
        LiveGuideOverlay(
            groups,
            selectedGroup.value,
            channelsForGuide.value,
            currentTarget.value?.key ?: "",
            groupListState,
            groupRequester,
            groupChannels,
            groupPages,
            loadedGroups.value,
            onSelectedGroupChange,
            onToggleFavorite,
            onPlayFromGuide,
        )
    }
}

/**
 * Selects the INFO panel and then calls interact with the three shared overlay holders. The panel
 * is written first, so interact runs with the new selection already in place.
 */
private fun showInfoPanel(
    selectedPanel: androidx.compose.runtime.MutableState<LiveOverlayPanel>,
    overlayVisible: androidx.compose.runtime.MutableState<Boolean>,
    manualSettingsVisible: androidx.compose.runtime.MutableState<Boolean>,
    overlayInteractionId: androidx.compose.runtime.MutableIntState,
) {
    selectedPanel.value = LiveOverlayPanel.INFO
    interact(
        overlayVisible = overlayVisible,
        manualSettingsVisible = manualSettingsVisible,
        overlayInteractionId = overlayInteractionId,
    )
}
/**
 * Follows the same steps as showInfoPanel but selects SETTINGS.
 */
private fun showSettingsPanel(
    selectedPanel: androidx.compose.runtime.MutableState<LiveOverlayPanel>,
    overlayVisible: androidx.compose.runtime.MutableState<Boolean>,
    manualSettingsVisible: androidx.compose.runtime.MutableState<Boolean>,
    overlayInteractionId: androidx.compose.runtime.MutableIntState,
) {
    selectedPanel.value = LiveOverlayPanel.SETTINGS
    interact(
        overlayVisible = overlayVisible,
        manualSettingsVisible = manualSettingsVisible,
        overlayInteractionId = overlayInteractionId,
    )
}
/**
 * Follows the same steps as showInfoPanel but selects SCHEDULE.
 */
private fun showSchedulePanel(
    selectedPanel: androidx.compose.runtime.MutableState<LiveOverlayPanel>,
    overlayVisible: androidx.compose.runtime.MutableState<Boolean>,
    manualSettingsVisible: androidx.compose.runtime.MutableState<Boolean>,
    overlayInteractionId: androidx.compose.runtime.MutableIntState,
) {
    selectedPanel.value = LiveOverlayPanel.SCHEDULE
    interact(
        overlayVisible = overlayVisible,
        manualSettingsVisible = manualSettingsVisible,
        overlayInteractionId = overlayInteractionId,
    )
}
// Toggles the favorite state of the default channel of toggleFavorite.
private fun toggleFavoriteAction(
    repository: CatalogRepository,
    favoriteIds: androidx.compose.runtime.State<Set<String>>,
    favoriteGroupChannels: androidx.compose.runtime.MutableState<Map<String, List<CatalogItemEntity>>>,
    favoriteChannels: androidx.compose.runtime.MutableState<List<CatalogItemEntity>>,
    overlayVisible: androidx.compose.runtime.MutableState<Boolean>,
    overlayInteractionId: androidx.compose.runtime.MutableIntState,
) {
    // Called without a channel argument, unlike onToggleFavorite in the guide, which passes the
    // tapped channel. The six-argument form of toggleFavorite is used here.
    toggleFavorite(
        repository,
        favoriteIds,
        favoriteGroupChannels,
        favoriteChannels,
        overlayVisible,
        overlayInteractionId,
    )
}
/**
 * Follows the same steps as showInfoPanel: it sets INFO, then calls interact with the same three
 * holders.
 */
private fun showInfoPanelFromFavorites(
    selectedPanel: androidx.compose.runtime.MutableState<LiveOverlayPanel>,
    overlayVisible: androidx.compose.runtime.MutableState<Boolean>,
    manualSettingsVisible: androidx.compose.runtime.MutableState<Boolean>,
    overlayInteractionId: androidx.compose.runtime.MutableIntState,
) {
    selectedPanel.value = LiveOverlayPanel.INFO
    interact(
        overlayVisible = overlayVisible,
        manualSettingsVisible = manualSettingsVisible,
        overlayInteractionId = overlayInteractionId,
    )
}
/**
 * Sets the panel to NONE rather than writing overlayVisible itself. Any visibility change that
 * follows is up to interact.
 */
private fun hideOverlayPanel(
    selectedPanel: androidx.compose.runtime.MutableState<LiveOverlayPanel>,
    overlayVisible: androidx.compose.runtime.MutableState<Boolean>,
    manualSettingsVisible: androidx.compose.runtime.MutableState<Boolean>,
    overlayInteractionId: androidx.compose.runtime.MutableIntState,
) {
    selectedPanel.value = LiveOverlayPanel.NONE
    interact(
        overlayVisible = overlayVisible,
        manualSettingsVisible = manualSettingsVisible,
        overlayInteractionId = overlayInteractionId,
    )
}
/**
 * Generic form of the panel helpers for any Boolean state: it writes value into state, then calls
 * interact. The state may be one of the holders also passed to interact, such as overlayVisible or
 * manualSettingsVisible; the write still happens before interact runs.
 */
private fun updateOverlayFlag(
    state: androidx.compose.runtime.MutableState<Boolean>,
    overlayVisible: androidx.compose.runtime.MutableState<Boolean>,
    manualSettingsVisible: androidx.compose.runtime.MutableState<Boolean>,
    overlayInteractionId: androidx.compose.runtime.MutableIntState,
    value: Boolean,
) {
    state.value = value
    interact(
        overlayVisible = overlayVisible,
        manualSettingsVisible = manualSettingsVisible,
        overlayInteractionId = overlayInteractionId,
    )
}
/**
 * Shorthand for updateOverlayFlag with value set to false.
 */
private fun clearOverlayFlag(
    state: androidx.compose.runtime.MutableState<Boolean>,
    overlayVisible: androidx.compose.runtime.MutableState<Boolean>,
    manualSettingsVisible: androidx.compose.runtime.MutableState<Boolean>,
    overlayInteractionId: androidx.compose.runtime.MutableIntState,
) {
    updateOverlayFlag(
        state = state,
        overlayVisible = overlayVisible,
        manualSettingsVisible = manualSettingsVisible,
        overlayInteractionId = overlayInteractionId,
        value = false,
    )
}
// Scales defaultHeight by this factor, never going below 76% of defaultHeight.
private fun Float.scaledHeight(defaultHeight: Int): Int {
    // The lower bound is 76% of defaultHeight, truncated toward zero by toInt. For defaultHeight
    // 100 it is 76.
    val minimum = (defaultHeight * 0.76f).toInt()
    val scaled = (this * defaultHeight).toInt()
    // Example with defaultHeight 100: a factor of 0.5 gives 50, which is raised to 76, while a
    // factor of 1.5 gives 150, which is kept. Truncation also applies to scaled, so a factor of
    // 0.999 gives 99. With a positive defaultHeight, a zero or negative factor yields the lower
    // bound.
    return scaled.coerceAtLeast(minimum)
}
