/*
 * Key handler for the live screen that, on a Left press, sends focus back to the category list
 * through focusCategories. It passes the categories, the selected id, the list scroll state, the
 * focus requesters keyed by id, a coroutine scope and a shared job holder. It returns true only in
 * that case, which consumes the event.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import br.com.torrevia.iptv.core.database.CategoryEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class CategoryKeyHandler(
    private val categories: List<CategoryEntity>,
    private val selectedCategory: MutableState<String>,
    private val categoryListState: LazyListState,
    private val categoryRequesters: Map<String, FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val focusMoveJob: MutableState<Job?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown counts, so one press acts once and not again on KeyUp. With no categories
        // there is nothing to focus, so the key returns false and is left for other handlers.
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft && categories.isNotEmpty()) {
            focusCategories(
                categories = categories,
                selectedCategory = selectedCategory,
                state = categoryListState,
                requesterMap = categoryRequesters,
                scope = navigationScope,
                jobState = focusMoveJob
            )
            return true
        }
        return false
    }
}
