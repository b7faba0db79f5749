/*
 * Opens the catalog item behind a banner: it looks up a movie, live channel or series, stops adult
 * items while access is locked, builds a stream URL and passes a PlaybackTarget to the player
 * manager. Whenever an item, episode or URL cannot be resolved, it falls back to openBannerInfo.
 * The two Compose states are shared with the caller: pendingAdultBanner gets the banner when the
 * adult check stops playback, and fullscreenPlayer is set true only after a play call returns.
 */
package br.com.torrevia.iptv

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory

/**
 * Each branch ends in one outcome: the info view, a banner parked in pendingAdultBanner, or
 * playback in fullscreen.
 */
internal suspend fun openBannerItem(
    banner: Banner,
    container: AppContainer,
    state: ClientState,
    openBannerInfo: (Banner) -> Unit,
    pendingAdultBanner: MutableState<Banner?>,
    fullscreenPlayer: MutableState<Boolean>
) {
    // Any type string other than these three opens the info view.
    when (bannerCatalogType(banner)) {
        "movie" -> {
            val movie = container.catalogRepository.findById("movie", banner.contentId) ?: return openBannerInfo(banner)
            val categoryName = container.catalogRepository.categoryName("movie", movie.categoryId)
            // The adult check runs before a URL is built, so a locked item never reaches the
            // player.
            if (AdultContentPolicy.isAdult(movie, categoryName) && !container.adultAccessManager.isUnlocked()) {
                pendingAdultBanner.value = banner
                return
            }
            val url = StreamUrlFactory.forItem(state.provisioning, movie)
            // A blank URL is treated as unplayable and shows the banner's info instead.
            if (url.isBlank()) return openBannerInfo(banner)
            // Playback resumes from the saved position, or from 0 ms when no progress record
            // exists.
            val progress = container.catalogRepository.progress(movie.key)
            container.playerManager.playVod(
                target = PlaybackTarget(
                    key = movie.key,
                    title = movie.title,
                    url = url,
                    type = "movie",
                    contentId = movie.id,
                    categoryId = movie.categoryId,
                    poster = movie.poster,
                    containerExt = movie.containerExt,
                    isAdult = AdultContentPolicy.isAdult(movie, categoryName)
                ),
                startPositionMs = progress?.positionMs ?: 0L
            )
            // If playVod throws, this line is never reached and the UI stays out of fullscreen.
            fullscreenPlayer.value = true
        }
        "live" -> {
            val channel = container.catalogRepository.findById("live", banner.contentId) ?: return openBannerInfo(banner)
            val categoryName = container.catalogRepository.categoryName("live", channel.categoryId)
            if (AdultContentPolicy.isAdult(channel, categoryName) && !container.adultAccessManager.isUnlocked()) {
                pendingAdultBanner.value = banner
                return
            }
            val url = StreamUrlFactory.forItem(state.provisioning, channel)
            if (url.isBlank()) return openBannerInfo(banner)
            // Live playback takes no start position, so no progress is read for channels.
            container.playerManager.playLive(
                PlaybackTarget(
                    key = channel.key,
                    title = channel.title,
                    url = url,
                    type = "live",
                    contentId = channel.id,
                    categoryId = channel.categoryId,
                    poster = channel.poster,
                    containerExt = channel.containerExt,
                    isAdult = AdultContentPolicy.isAdult(channel, categoryName)
                )
            )
            fullscreenPlayer.value = true
        }
        "series" -> {
            val series = container.catalogRepository.findById("series", banner.contentId) ?: return openBannerInfo(banner)
            val categoryName = container.catalogRepository.categoryName("series", series.categoryId)
            if (AdultContentPolicy.isAdult(series, categoryName) && !container.adultAccessManager.isUnlocked()) {
                pendingAdultBanner.value = banner
                return
            }
            // A failed fetch becomes an empty list, which ends in the info view at the null check
            // below. Sorting by season, then episode, sets the loop order that breaks ties.
            val episodes = runCatching { container.catalogRepository.seriesEpisodes(state.provisioning, series) }
                .getOrDefault(emptyList())
                .sortedWith(compareBy({ it.seasonNumber }, { it.episodeNumber }))
            val progressMap = container.catalogRepository.progress(episodes.map { it.key })
            // Resume the most recently updated unfinished episode; otherwise start the first episode without progress.
            var selectedEpisode = episodes.firstOrNull()
            var selectedProgress = selectedEpisode?.let { progressMap[it.key] }
            var firstUnfinishedEpisode: SeriesEpisodeEntity? = selectedEpisode
            var selectedTimestamp = Long.MIN_VALUE
            var foundUnfinished = false
            for (episode in episodes) {
                val bookmark = progressMap[episode.key]
                // Records only the first episode, in season order, that has no bookmark.
                if (bookmark == null && !foundUnfinished) {
                    firstUnfinishedEpisode = episode
                    foundUnfinished = true
                }
                // Strict greater-than keeps the earlier episode when two updatedAt values match.
                // Example: S1E1 completed, S1E2 unbookmarked and S1E3 unfinished at 500 selects
                // S1E3 at its saved position.
                if (bookmark != null && !bookmark.completed && bookmark.updatedAt > selectedTimestamp) {
                    selectedTimestamp = bookmark.updatedAt
                    selectedEpisode = episode
                    selectedProgress = bookmark
                }
            }
            // Reached when no unfinished bookmark exists. Without S1E3 above, S1E2 plays from 0
            // ms. If every episode is bookmarked and completed, the first episode plays from its
            // stored position.
            if (selectedTimestamp == Long.MIN_VALUE && firstUnfinishedEpisode != null) {
                selectedEpisode = firstUnfinishedEpisode
                selectedProgress = progressMap[firstUnfinishedEpisode.key]
            }
            // Null only when the episode list is empty.
            val episode = selectedEpisode ?: return openBannerInfo(banner)
            val url = StreamUrlFactory.forEpisode(state.provisioning, episode)
            if (url.isBlank()) return openBannerInfo(banner)
            // The poster falls back to the episode's only when the series poster is blank. The
            // adult flag comes from the series and its category.
            container.playerManager.playVod(
                target = PlaybackTarget(
                    key = episode.key,
                    title = episode.title,
                    url = url,
                    type = "episode",
                    subtitle = "${series.title} • T${episode.seasonNumber} E${episode.episodeNumber}",
                    contentId = episode.id,
                    categoryId = series.categoryId,
                    poster = series.poster.ifBlank { episode.poster },
                    containerExt = episode.containerExt,
                    seriesId = series.id,
                    seriesTitle = series.title,
                    seasonNumber = episode.seasonNumber,
                    episodeNumber = episode.episodeNumber,
                    isAdult = AdultContentPolicy.isAdult(series, categoryName)
                ),
                startPositionMs = selectedProgress?.positionMs ?: 0L
            )
            fullscreenPlayer.value = true
        }
        else -> openBannerInfo(banner)
    }
}
