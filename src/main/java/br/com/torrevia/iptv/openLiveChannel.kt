/*
 * Opens a live channel on the LIVE screen if it passes the adult-content check. The channel's
 * category name is part of that check. An adult channel opens only while adult access is unlocked;
 * otherwise the call returns without changing state or navigating.
 */
package br.com.torrevia.iptv

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultContentPolicy

internal suspend fun openLiveChannel(
    container: AppContainer,
    channel: CatalogItemEntity,
    navigate: (AppRoute) -> Unit
) {
    val category = container.catalogRepository.categoryName("live", channel.categoryId)
    val isAdult = AdultContentPolicy.isAdult(channel, category)
    if (!isAdult || container.adultAccessManager.isUnlocked()) {
        container.screenState.selectedCategory[AppRoute.LIVE] = channel.categoryId
        container.screenState.selectedItem[AppRoute.LIVE] = channel.key
        container.screenState.focusedItem[AppRoute.LIVE] = channel.key
        navigate(AppRoute.LIVE)
    }
}
