package br.com.torrevia.iptv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun openMovies(onOpenRoute: (AppRoute) -> Unit) {
    onOpenRoute(AppRoute.MOVIES)
}

private fun selectSeriesCategory(
    container: AppContainer,
    onOpenRoute: (AppRoute) -> Unit,
    categoryId: String
) {
    // A category switch clears the item selection and resets scroll and grid position, so the new
    // list starts at the top with no stale item from the previous category.
    container.screenState.selectedCategory[AppRoute.SERIES] = categoryId
    container.screenState.focusedCategory[AppRoute.SERIES] = categoryId
    container.screenState.selectedItem.remove(AppRoute.SERIES)
    container.screenState.selectedCatalogItem.remove(AppRoute.SERIES)
    container.screenState.detailItemKey.remove(AppRoute.SERIES)
    container.screenState.focusedItem.remove(AppRoute.SERIES)
    container.screenState.scrollIndex[AppRoute.SERIES] = 0
    container.screenState.scrollOffset[AppRoute.SERIES] = 0
    container.screenState.rowIndex[AppRoute.SERIES] = 0
    container.screenState.columnIndex[AppRoute.SERIES] = 0
    onOpenRoute(AppRoute.SERIES)
}

private fun playSavedProgress(
    state: ClientState,
    container: AppContainer,
    isPlayerVisible: MutableState<Boolean>,
    row: WatchProgressEntity
) {
    val streamUrl = StreamUrlFactory.forProgress(
        state.provisioning,
        row.contentType,
        row.contentId,
        row.containerExt
    )
    // A blank URL plays nothing and leaves the player hidden.
    if (streamUrl.isNotBlank()) {
        container.playerManager.playVod(
            PlaybackTarget(
                key = row.contentKey,
                title = row.title,
                url = streamUrl,
                type = row.contentType,
                poster = row.poster,
                contentId = row.contentId,
                categoryId = row.categoryId,
                containerExt = row.containerExt,
                seriesId = row.seriesId,
                seriesTitle = row.seriesTitle,
                seasonNumber = row.seasonNumber.toIntOrNull() ?: 0,
                episodeNumber = row.episodeNumber.toIntOrNull() ?: 0,
                isAdult = row.isAdult
            ),
            row.positionMs
        )
        isPlayerVisible.value = true
    }
}

private fun showPlayer(isPlayerVisible: MutableState<Boolean>) {
    isPlayerVisible.value = true
}

private fun setOverlayVisible(overlayVisible: MutableState<Boolean>, visible: Boolean) {
    overlayVisible.value = visible
}

private fun returnToPendingRoute(
    pendingRouteName: MutableState<String?>,
    onOpenRoute: (AppRoute) -> Unit,
    homeReturnCount: MutableIntState
) {
    val routeName = pendingRouteName.value
    if (routeName != null) {
        // Cleared before navigating, so a repeated call does nothing instead of opening the same
        // route again.
        pendingRouteName.value = null
        // Going back to HOME also bumps the home counter.
        if (routeName == "HOME") {
            homeReturnCount.intValue = homeReturnCount.intValue + 1
        }
        // valueOf throws IllegalArgumentException if the stored name is not an AppRoute constant.
        onOpenRoute(AppRoute.valueOf(routeName))
    }
}

// Intentionally does nothing.
private fun ignoreClick() {
}

private fun setTextValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun startChannelPlayback(
    scope: CoroutineScope,
    container: AppContainer,
    onOpenRoute: (AppRoute) -> Unit,
    channel: CatalogItemEntity
) {
    scope.launch {
        openLiveChannel(container, channel, onOpenRoute)
    }
}

private fun openCatalogItem(
    container: AppContainer,
    selectedRoute: AppRoute,
    onOpenRoute: (AppRoute) -> Unit,
    pendingRouteName: MutableState<String?>,
    item: CatalogItemEntity
) {
    // Any type other than exactly "series" opens the MOVIES route.
    val targetRoute = if (item.type == "series") AppRoute.SERIES else AppRoute.MOVIES
    container.screenState.selectedCategory[targetRoute] = item.categoryId
    container.screenState.selectedItem[targetRoute] = item.key
    // Records where the user came from so returnToPendingRoute can navigate back there later.
    pendingRouteName.value = selectedRoute.name
    onOpenRoute(targetRoute)
}

private fun goHome(currentRouteName: MutableState<String>) {
    currentRouteName.value = "HOME"
}

// Locks adult content and stops playback if an adult item is currently playing.
private fun lockAdultContent(container: AppContainer) {
    container.adultAccessManager.lock()
    val manager = container.playerManagerIfInitialized()
    // The safe call skips stopping when no manager is returned or nothing is playing.
    if (manager?.current?.value?.isAdult == true) {
        manager.stop()
    }
}

private fun logout(container: AppContainer) {
    container.sessionRepository.logout()
}

private fun dismissBanner(selectedBanner: MutableState<Banner?>) {
    selectedBanner.value = null
}

private fun openBanner(
    onOpenBanner: (Banner) -> Unit,
    banner: Banner,
    selectedBanner: MutableState<Banner?>
) {
    selectedBanner.value = null
    onOpenBanner(banner)
}

internal fun bannerCatalogType(banner: Banner): String {
    val contentType = banner.contentType.trim().lowercase()
    val section = banner.contentSection.trim().lowercase()
    return when {
        // Branch order decides overlaps: a section of "TV Series" matches "tv" first and maps to
        // "live", and "Series Films" maps to "series", not "movie".
        contentType == "live" || contentType == "channel" ||
            section.contains("live") ||
            section.contains("tv") -> "live"
        contentType == "series" || contentType == "serie" ||
            section.contains("series") ||
            section.contains("série") -> "series"
        contentType == "movie" || contentType == "vod" || contentType == "film" ||
            section.contains("movie") ||
            section.contains("film") -> "movie"
        else -> contentType
    }
}
