/*
 * Ends video-on-demand playback and returns to the screen that lists the finished item. On the
 * kids and anime routes it only stops the player and leaves fullscreen, without navigating
 * anywhere. An episode looks up its series and fills in the SERIES screen state (category, item,
 * detail key, season) before it navigates there. Anything else is treated as a movie and fills in
 * the MOVIES state. In each branch the player is stopped and fullscreen is cleared before navigate
 * is called.
 */
package br.com.torrevia.iptv

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.PlaybackTarget

internal suspend fun finishVodAndReturnToDetails(
    route: AppRoute,
    container: AppContainer,
    finished: PlaybackTarget,
    navigate: (AppRoute) -> Unit,
    fullscreenPlayer: MutableState<Boolean>
) {
    if (route == AppRoute.KIDS || route == AppRoute.ANIME) {
        container.playerManager.stop()
        fullscreenPlayer.value = false
        return
    }

    if (finished.type == "episode") {
        val series: CatalogItemEntity? = finished.seriesId.takeIf { it.isNotBlank() }?.let { id ->
            container.catalogRepository.findById("series", id)
        }
        if (series != null) {
            container.screenState.selectedCategory[AppRoute.SERIES] = series.categoryId
            container.screenState.selectedItem[AppRoute.SERIES] = series.key
            container.screenState.selectedCatalogItem[AppRoute.SERIES] = series
            container.screenState.detailItemKey[AppRoute.SERIES] = series.key
            // A season number of zero or less leaves the stored season as it was.
            if (finished.seasonNumber > 0) {
                container.screenState.selectedSeason[AppRoute.SERIES] = finished.seasonNumber
            }
            // Drops any remembered episode index, so the series screen holds no episode position
            // from an earlier selection.
            container.screenState.selectedEpisodeIndex.remove(AppRoute.SERIES)
        } else if (finished.seriesId.isNotBlank()) {
            // When the series row is missing, the key is built from the id alone, so id 42 gives
            // "series:42".
            container.screenState.selectedItem[AppRoute.SERIES] = "series:${finished.seriesId}"
        }
        container.playerManager.stop()
        fullscreenPlayer.value = false
        navigate(AppRoute.SERIES)
        return
    }

    val movie: CatalogItemEntity? = finished.contentId.takeIf { it.isNotBlank() }?.let { id ->
        container.catalogRepository.findById("movie", id)
    }
    if (movie != null) {
        container.screenState.selectedCategory[AppRoute.MOVIES] = movie.categoryId
        container.screenState.selectedItem[AppRoute.MOVIES] = movie.key
        container.screenState.selectedCatalogItem[AppRoute.MOVIES] = movie
    } else {
        // With no catalog row, the finished target's own key is selected instead.
        container.screenState.selectedItem[AppRoute.MOVIES] = finished.key
    }
    container.playerManager.stop()
    fullscreenPlayer.value = false
    navigate(AppRoute.MOVIES)
}
