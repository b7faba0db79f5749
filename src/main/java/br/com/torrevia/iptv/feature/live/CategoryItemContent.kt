/*
 * Renders one live category row as a focusable box whose look and D-pad targets come from shared
 * state. Selection, the pending adult choice, the chosen channel and the channel list are
 * MutableState objects held elsewhere, so a change to any of them recomposes the row. Clicks and
 * focus changes go to separate action objects that receive that same state.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.ui.components.TvFocusableBox

/**
 * Item is called once per visible index, and that index must lie within items.
 */
internal class CategoryItemContent(
    private val items: List<CategoryEntity>,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val topNavRequester: FocusRequester?,
    private val channelRequesters: Map<String, FocusRequester>,
    private val adultAccessManager: AdultAccessManager,
    private val categoryFocusedIndex: IntArray,
    private val screenState: ScreenStateStore,
    private val selectedCategory: MutableState<String>,
    private val selectedChannel: MutableState<CatalogItemEntity?>,
    private val channels: MutableState<List<CatalogItemEntity>>,
    private val pendingAdultCategory: MutableState<CategoryEntity?>
) {

    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // The favorites pseudo-category is never flagged adult, and because the check
        // short-circuits, the policy is not consulted for it.
        val isAdult = category.id != "__live_favorites__" && AdultContentPolicy.isAdult(category)
        // Right goes to the selected channel's requester, then falls back to the first channel's;
        // if neither matches, the row has no right target.
        TvFocusableBox(
            onClick = remember(adultAccessManager, category) {
                CategoryChooseAction(category, adultAccessManager, selectedCategory, pendingAdultCategory)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(bottom = 4.dp),
            focusedScale = 1.015f,
            cornerRadius = 9.dp,
            containerColor = if (category.id == selectedCategory.value) {
                // The opaque fill marks the row whose id equals the current selection.
                Color(0xFF2A1018)
            } else {
                Color(0x66000000)
            },
            contentPadding = PaddingValues(horizontal = 10.dp),
            focusRequester = categoryRequesters[category.id],
            // The navigation is above the list: the first row leads up to it.
            focusUp = if (index == 0) topNavRequester else null,
            focusRight = channelRequesters[selectedChannel.value?.key] ?: channelRequesters[channels.value.firstOrNull()?.key],
            onFocused = remember(categoryFocusedIndex, index, screenState, category) {
                // The index is among the keys, so a row reused at another position gets an action
                // that carries its new index.
                CategoryFocusAction(categoryFocusedIndex, index, screenState, category)
            }
        ) { focused ->
            CategoryItemBody(isAdult, adultAccessManager, category, selectedCategory, focused)
        }
    }
}
