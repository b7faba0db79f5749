/*
 * Handles opening a channel from the live list. It first marks the channel as the playing item,
 * then resolves the category name for the adult check. If the content is adult and access is
 * locked, it stops with the channel held as pending. Otherwise a channel that is already playing
 * is saved and switched to fullscreen, and any other channel is started through playChannel with
 * the provisioning, EPG cache, repository, player and shared state.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository

class ChannelOpenAction(
    private val channel: CatalogItemEntity,
    private val selectedCategoryName: String,
    private val adultAccessManager: AdultAccessManager,
    private val onOpenFullscreen: () -> Unit,
    private val selectedChannel: MutableState<CatalogItemEntity?>,
    private val selectedCategory: MutableState<String>,
    private val rawCategories: State<List<CategoryEntity>>,
    private val pendingAdultChannel: MutableState<CatalogItemEntity?>,
    private val currentPlayback: State<PlaybackTarget?>,
    private val screenState: ScreenStateStore,
    private val catalog: CatalogRepository,
    private val provisioning: IptvProvisioning,
    private val epgListCache: Map<String, EpgNow>,
    private val playerManager: PlayerManager,
    private val previewReady: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The playing item is set before the adult check, so even a blocked channel ends up as the
        // selected one.
        setPlayingItem(selectedChannel, channel)
        // Favorites mix channels from several categories, so use the channel's own category name.
        val channelCategoryName = if (selectedCategoryId(selectedCategory) == "__live_favorites__") {
            rawCategoriesOf(rawCategories).firstOrNull { it.id == channel.categoryId }?.name.orEmpty()
        } else {
            selectedCategoryName
        }
        // isAdult gets the channel and the resolved name. A favorites entry whose category id
        // matches no raw category is checked with an empty name.
        if (AdultContentPolicy.isAdult(channel, channelCategoryName) && !adultAccessManager.isUnlocked()) {
            setPendingAdultChannel(pendingAdultChannel, channel)
            return
        }
        val current = currentPlaybackOf(currentPlayback)
        // The match is by key, so a null current playback never matches and goes to playChannel.
        if (current?.key == channel.key) {
            persistPlayingSelection(screenState, catalog, channel)
            onOpenFullscreen()
        } else {
            playChannel(
                provisioning = provisioning,
                epgCache = epgListCache,
                repository = catalog,
                playerManager = playerManager,
                selectedCategoryId = selectedCategory,
                playingItem = selectedChannel,
                store = screenState,
                showOverlay = previewReady,
                item = channel
            )
        }
    }
}
