/*
 * Shows one card of a recent row, swapping in a cover image looked up by item key and linking the
 * card to its row neighbours for focus.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CatalogItemEntity

import kotlin.collections.getOrNull

@Composable
internal fun LazyItemScope.recentHomeRowItems(
    index: Int,
    items: List<CatalogItemEntity>,
    covers: Map<String, String>,
    cardWidth: Dp,
    requesters: List<FocusRequester>,
    focusUp: FocusRequester,
    focusDown: FocusRequester,
    onDpadUp: () -> Boolean,
    onDpadDown: () -> Boolean,
    onClick: (CatalogItemEntity) -> Unit
) {
    val item = items[index]
    val cover = covers[item.key].orEmpty()
    // A missing or blank cover keeps the item's own backdrop.
    val card = item.copy(backdrop = cover.ifBlank { item.backdrop })
    // The first card's left target is FocusRequester.Cancel, so moving left stops there, and the
    // last card has no right target. The click passes the item without the swapped cover.
    HomeFeaturedPosterCard(
        item = card,
        cardWidth = cardWidth,
        requester = requesters[index],
        focusLeft = requesters.getOrElse(index - 1) { FocusRequester.Cancel },
        focusRight = requesters.getOrNull(index + 1),
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
        onClick = remember(onClick, item) { RecentHomeRowClickAction(onClick, item) }
    )
}
