package br.com.torrevia.iptv.feature.home

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.Dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.ui.components.UltraText

/*
 * Titled horizontal row of catalog items; draws nothing when the list is empty.
 */
@Composable
private fun RecentHomeRow(
    title: String,
    items: List<CatalogItemEntity>,
    requesters: List<FocusRequester>,
    listState: LazyListState,
    focusUp: FocusRequester,
    focusDown: FocusRequester,
    covers: Map<String, String>,
    cardWidth: Dp,
    rowHeight: Dp,
    modifier: Modifier,
    onDpadUp: () -> Boolean,
    onDpadDown: () -> Boolean,
    onClick: (CatalogItemEntity) -> Unit
) {
    if (items.isEmpty()) return
    // The caller's modifier is chained after the fixed padding and height, so it applies inside
    // them and cannot remove them.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = hd(22f)).height(rowHeight).then(modifier), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        UltraText(title, fontSize = hi(18), singleLine = true)
        Spacer(modifier = Modifier.height(hd(6f)))
        LazyRow(state = listState, contentPadding = PaddingValues(vertical = hd(4f)), horizontalArrangement = Arrangement.spacedBy(hd(12f))) {
            // The LazyRow's own scope is passed on so the items are added to this row.
            recentHomeRowContent(items, covers, cardWidth, requesters, focusUp, focusDown, onDpadUp, onDpadDown, onClick, this)
        }
    }
}

private fun recentHomeRowContent(
    items: List<CatalogItemEntity>,
    covers: Map<String, String>,
    cardWidth: Dp,
    requesters: List<FocusRequester>,
    focusUp: FocusRequester,
    focusDown: FocusRequester,
    onDpadUp: () -> Boolean,
    onDpadDown: () -> Boolean,
    onClick: (CatalogItemEntity) -> Unit,
    lazyListScope: LazyListScope
) {
    // Items are keyed by item.key, but requesters are looked up by position, so requesters must
    // hold at least items.size entries. The first card also carries focusUp and the last carries
    // focusDown; with one item, the same card carries both.
    lazyListScope.itemsIndexed(items, key = { _, item -> item.key }) { index, item ->
        CrystalMovieCard(
            title = item.displayTitle,
            subtitle = "Recente",
            posterUrl = covers[item.key],
            fallbackKind = MovieFallbackKind.MOVIE,
            isSelected = false,
            modifier = Modifier.width(cardWidth).focusRequester(requesters[index]).then(if (index == 0) Modifier.focusRequester(focusUp) else Modifier).then(if (index == items.size - 1) Modifier.focusRequester(focusDown) else Modifier).focusable().onKeyEvent { event ->
                if (event.nativeKeyEvent.action != AndroidKeyEvent.ACTION_DOWN) return@onKeyEvent false
                // Only ACTION_DOWN reaches here, so each press is handled once and key-up is
                // passed on. For up and down, the callback's result decides whether the event is
                // consumed. Center and Enter are always consumed.
                when (event.nativeKeyEvent.keyCode) {
                    AndroidKeyEvent.KEYCODE_DPAD_UP -> onDpadUp()
                    AndroidKeyEvent.KEYCODE_DPAD_DOWN -> onDpadDown()
                    AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER -> { onClick(item); true }
                    else -> false
                }
            },
            onClick = { onClick(item) }
        )
    }
}
