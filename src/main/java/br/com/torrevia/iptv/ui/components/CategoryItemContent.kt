/*
 * Renders one category row of a lazy list as a focusable TV box, reading the category by index and
 * deriving its selected and adult flags. The caller owns the MutableState holders and passes them
 * in, so all rows read and write the same state. Reading the selected id or the loaded items
 * during composition means a change to either recomposes the rows that read it. Clicks build
 * ChooseCategoryAction with the pending-adult and selected-category holders. Long presses call
 * focusPosters with the grid state and requester cache, and focus changes run CategoryFocusAction
 * with the shared IntArray.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.ScreenStateStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Suppress("PrivatePropertyName")
internal class CategoryItemContent(
    private val items: List<CategoryEntity>,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val topNavRequester: FocusRequester,
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val navigationScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val itemRequesterCache: MutableMap<String, FocusRequester>,
    private val adultAccessManager: AdultAccessManager,
    private val categoryFocusedIndex: IntArray,
    private val selectedCategoryState: MutableState<String>,
    private val itemsForCategoryState: MutableState<List<CatalogItemEntity>>,
    private val navigationJobState: MutableState<Job?>,
    private val pendingAdultCategoryState: MutableState<CategoryEntity?>
) {
    /**
     * Calls remember and a composable, so it must run inside composition, and index must lie
     * within items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val adultCategory = AdultContentPolicy.isAdult(category)
        // Selection compares ids, so a row is highlighted only while selectedCategoryState holds
        // this category's id, and that flag picks the container color below.
        val isSelected = category.id == selectedCategoryState.value
        // A category with no entry in the map yields null, which is passed on unchanged as the
        // box's requester.
        val requester = categoryRequesters[category.id]

        TvFocusableBox(
            onClick = remember(adultAccessManager, category) {
                ChooseCategoryAction(
                    category,
                    adultAccessManager,
                    pendingAdultCategoryState,
                    selectedCategoryState
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(bottom = 4.dp),
            focusedScale = 1.015f,
            containerColor = if (isSelected) Color(0xFF2A1018) else Color(0x66000000),
            contentPadding = PaddingValues(horizontal = 10.dp),
            focusRequester = requester,
            focusLeft = topNavRequester.takeIf { index == 0 },
            // Long press only jumps into the grid when the category has items loaded
            onLongClick = if (itemsForCategoryState.value.isNotEmpty()) {
                // The state holder itself is passed to focusPosters rather than its value, so the
                // remembered lambda is not tied to the list present when it was created.
                remember(screenState, route, navigationScope, gridState, itemRequesterCache) {
                    {
                        focusPosters(
                            itemsForCategoryState,
                            screenState,
                            route,
                            gridState,
                            itemRequesterCache,
                            navigationScope,
                            navigationJobState
                        )
                    }
                }
            } else {
                null
            },
            onFocused = remember(categoryFocusedIndex, index, screenState, route, category) {
                CategoryFocusAction(categoryFocusedIndex, index, screenState, route, category)
            },
            enabled = true
        ) { focused ->
            FocusableCategoryLabel(
                adultCategory,
                adultAccessManager,
                category,
                selectedCategoryState
            )(this, focused)
        }
    }
}
