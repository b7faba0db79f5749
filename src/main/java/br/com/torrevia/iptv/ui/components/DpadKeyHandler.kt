/*
 * Handles D-pad presses on the category list. Right hands focus to the poster grid through
 * focusPosters when the current category has items. Up and Down step the focused category by one
 * through moveCategory. A true result reports the event as handled and false as not handled. All
 * state is borrowed from the caller, including the one-slot focus index that CategoryFocusAction
 * also writes.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.feature.live.moveCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class DpadKeyHandler(
    private val itemsForCategory: MutableState<List<CatalogItemEntity>>,
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val gridState: LazyGridState,
    private val itemRequesterCache: Map<String, FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val navigationJob: MutableState<Job?>,
    private val categoryFocusQueue: DpadFocusQueue,
    private val categoryFocusedIndex: IntArray,
    private val categories: List<CategoryEntity>,
    private val categoryListState: LazyListState,
    private val categoryRequesters: Map<String, FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is checked, so the matching KeyUp events and every other key, including
        // Left, return false.
        return when {
            // With an empty item list, Right is not consumed and falls through to the else branch,
            // so focus is never sent to an empty grid.
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight && itemsForCategory.value.isNotEmpty() -> {
                focusPosters(
                    itemsForCategory,
                    screenState,
                    route,
                    gridState,
                    itemRequesterCache,
                    navigationScope,
                    navigationJob,
                )
                true
            }
            // Down passes a step of +1 and Up a step of -1, and whatever moveCategory returns
            // becomes this handler's result.
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> moveCategory(
                categoryFocusQueue,
                categoryFocusedIndex,
                categories,
                categoryListState,
                categoryRequesters,
                1,
            )
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp -> moveCategory(
                categoryFocusQueue,
                categoryFocusedIndex,
                categories,
                categoryListState,
                categoryRequesters,
                -1,
            )
            else -> false
        }
    }
}
