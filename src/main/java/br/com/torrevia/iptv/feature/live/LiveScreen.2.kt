/*
 * Provides the state helpers and actions behind the live TV screen, working on Compose state
 * holders passed in by the caller rather than owning any state itself. Thin getters and setters
 * read and write those holders. The focus helpers find the selected category or the playing
 * channel and hand focus to DpadNavigation through a shared job holder, so a newer focus request
 * cancels the older one. playChannel records the chosen channel, saves it, builds the stream URL
 * and starts live playback with a subtitle taken from the programme guide. playerListenerEffect
 * passes player errors into a state holder for as long as the effect stays in composition.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.core.provisioning.StreamUrlFactory
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun selectedCategoryId(state: MutableState<String>): String = state.value

fun setSelectedCategory(state: MutableState<String>, value: String) {
    state.value = value
}

fun setPlayingItem(state: MutableState<CatalogItemEntity?>, value: CatalogItemEntity?) {
    state.value = value
}

fun setPendingAdultCategory(state: MutableState<CategoryEntity?>, value: CategoryEntity?) {
    state.value = value
}

fun setPendingAdultChannel(state: MutableState<CatalogItemEntity?>, value: CatalogItemEntity?) {
    state.value = value
}

fun rawCategoriesOf(state: State<List<CategoryEntity>>): List<CategoryEntity> = state.value

fun currentPlaybackOf(state: State<PlaybackTarget?>): PlaybackTarget? = state.value

/**
 * Only moveFocus writes this job holder, and it uses it to find and cancel the previous focus
 * move.
 */
private fun setMoveFocusJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

fun channels(state: MutableState<List<CatalogItemEntity>>): List<CatalogItemEntity> = state.value

fun selectedIndex(state: MutableState<Int>): Int = state.value

fun setSelectedIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun showHint(state: MutableState<Boolean>): Boolean = state.value

fun setShowHint(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun showMenu(state: MutableState<Boolean>): Boolean = state.value

fun setShowMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun playingItem(state: MutableState<CatalogItemEntity?>): CatalogItemEntity? = state.value

private fun pendingAdultCategory(state: MutableState<CategoryEntity?>): CategoryEntity? = state.value

private fun focusedItem(state: MutableState<CatalogItemEntity?>): CatalogItemEntity? = state.value

private fun moveFocusJob(state: MutableState<Job?>): Job? = state.value

// Cancels any focus move still running and launches the new one in its place.
private fun moveFocus(scope: CoroutineScope, jobState: MutableState<Job?>, block: suspend () -> Unit) {
    // The old job is cancelled before the new one is launched, so a stale focus request does not
    // finish after a newer one and move focus back.
    moveFocusJob(jobState)?.cancel()
    setMoveFocusJob(jobState, scope.launch { block() })
}

private fun showGuide(state: MutableState<Boolean>): Boolean = state.value

private fun setShowGuide(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun searchQuery(state: MutableState<String>): String = state.value

private fun focusedIndex(state: MutableState<Int>): Int = state.value

private fun setFocusedIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun showOverlay(state: MutableState<Boolean>): Boolean = state.value

fun setShowOverlay(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Returns true when the move was handled; past either end only a forward move is reported as handled.
fun moveCategory(queue: DpadFocusQueue, indexHolder: IntArray, categories: List<CategoryEntity>, state: LazyListState, requesters: Map<String, FocusRequester>, direction: Int): Boolean {
    // The target index is the queue's current index for indexHolder[0], shifted by direction; for
    // example, current 0 with direction -1 gives -1.
    val next = queue.currentIndex(indexHolder[0]) + direction
    // Past the start, a move of -1 returns false. Past the end, a move of +1 returns true even
    // though focus does not move.
    if (next !in categories.indices) return direction > 0
    // The queue supplies the index to the lambda, which looks up the requester by category id; an
    // id with no requester passes null.
    queue.moveTo(next) { index ->
        DpadNavigation.focusListItem(state, index, requesters[categories[index].id])
    }
    return true
}

fun focusCategories(categories: List<CategoryEntity>, selectedCategory: MutableState<String>, state: LazyListState, requesterMap: Map<String, FocusRequester>, scope: CoroutineScope, jobState: MutableState<Job?>) {
    // If the selected id is not in the list, the first category is used; for example, a selection
    // "x" that is missing gives index 0.
    val index = categories.indexOfFirst { it.id == selectedCategoryId(selectedCategory) }.takeIf { it >= 0 } ?: 0
    // getOrNull makes an empty category list a no-op, so no focus job is launched.
    categories.getOrNull(index)?.id?.let { id ->
        moveFocus(scope, jobState) { DpadNavigation.focusListItem(state, index, requesterMap[id]) }
    }
}

fun focusChannels(channelsState: MutableState<List<CatalogItemEntity>>, playingState: MutableState<CatalogItemEntity?>, state: LazyListState, requesterMap: Map<String, FocusRequester>, scope: CoroutineScope, jobState: MutableState<Job?>) {
    // Items are matched on key. When nothing is playing, the comparison is against null, and if no
    // channel matches, focus falls back to index 0.
    val index = channels(channelsState).indexOfFirst { it.key == playingItem(playingState)?.key }.takeIf { it >= 0 } ?: 0
    // An empty channel list or a null key skips the focus move entirely.
    channels(channelsState).getOrNull(index)?.key?.let { key ->
        moveFocus(scope, jobState) { DpadNavigation.focusListItem(state, index, requesterMap[key]) }
    }
}

fun DisposableEffectScope.playerListenerEffect(playerManager: PlayerManager, onError: MutableState<String?>): DisposableEffectResult {
    val listener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // The exception message may be null, so a new error can replace an earlier message
            // with null.
            onError.value = error.message
        }
    }
    playerManager.player.addListener(listener)
    // The same listener instance is removed on dispose, so the player stops reporting errors to
    // this state once the effect leaves composition.
    return onDispose { playerManager.player.removeListener(listener) }
}

fun chooseCategory(adultAccess: AdultAccessManager, selectedCategoryId: MutableState<String>, pendingCategory: MutableState<CategoryEntity?>, entity: CategoryEntity) {
    when {
        // The favourites pseudo-category is checked first, so it is never held back by the adult
        // check.
        entity.id == "__live_favorites__" -> setSelectedCategory(selectedCategoryId, "__live_favorites__")
        // A locked adult category leaves the current selection unchanged and is held as pending
        // instead.
        AdultContentPolicy.isAdult(entity) && !adultAccess.isUnlocked() -> setPendingAdultCategory(pendingCategory, entity)
        else -> setSelectedCategory(selectedCategoryId, entity.id)
    }
}

fun toggleLiveFavorite(repository: CatalogRepository, item: CatalogItemEntity) {
    repository.toggleLiveFavorite(item)
}

fun persistPlayingSelection(
    store: ScreenStateStore,
    repository: CatalogRepository,
    item: CatalogItemEntity,
) {
    // The category and the item key are stored under the LIVE route, and the repository separately
    // remembers this channel as the last one played.
    store.selectedCategory[AppRoute.LIVE] = item.categoryId
    store.selectedItem[AppRoute.LIVE] = item.key
    repository.rememberLastLiveChannel(item)
}

fun playChannel(
    provisioning: IptvProvisioning?,
    epgCache: Map<String, EpgNow>,
    repository: CatalogRepository,
    playerManager: PlayerManager,
    selectedCategoryId: MutableState<String>,
    playingItem: MutableState<CatalogItemEntity?>,
    store: ScreenStateStore,
    showOverlay: MutableState<Boolean>,
    item: CatalogItemEntity,
) {
    // This is read before the selection can change. While favourites are open, playing a channel
    // keeps favourites selected instead of jumping to the channel's category.
    val favoritesOpen = selectedCategoryId.value == "__live_favorites__"
    setPlayingItem(playingItem, item)
    if (!favoritesOpen) setSelectedCategory(selectedCategoryId, item.categoryId)
    // The channel is saved before the URL is checked, so a channel with a blank URL is still
    // marked as playing and remembered, but the overlay and the player are left as they were.
    persistPlayingSelection(store, repository, item)
    val streamUrl = StreamUrlFactory.forItem(provisioning, item)
    if (streamUrl.isBlank()) return
    setShowOverlay(showOverlay, false)
    // The in-memory EPG map is tried first; the repository's cached guide is the fallback.
    val epg = epgCache[item.key] ?: repository.cachedCurrentEpg(item)
    // Blank parts are dropped and the rest are joined with two spaces: "20:00" and "News" give
    // "20:00  News", a blank time gives "News", and no guide at all gives "".
    val subtitle = epg?.let {
        listOf(it.timeLabel, it.title)
            .filter(String::isNotBlank)
            .joinToString("  ")
    }.orEmpty()
    playerManager.playLive(
        PlaybackTarget(
            item.key,
            item.title,
            streamUrl,
            "live",
            subtitle,
            item.id,
            item.categoryId,
            item.poster,
            item.containerExt,
        ),
    )
}
