/*
 * Handles one key event on the live screen. A key-down of the left direction, when at least one
 * category exists, hands the selected category id, the category list state and the per-category
 * focus requesters to focusCategories, then reports the event as consumed.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import br.com.torrevia.iptv.core.database.CategoryEntity

import kotlinx.coroutines.CoroutineScope

private class CategoryKeyHandler(
    private val categories: List<CategoryEntity>,
    private val navigationScope: CoroutineScope,
    private val selectedCategory: String,
    private val categoryListState: LazyListState,
    private val categoryRequesters: Map<String, FocusRequester>
) : (KeyEvent) -> Boolean {
    // D-pad left moves focus back to the category list
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so the key-up of the same press is not acted on twice. Any other
        // key, or an empty category list, returns false so other handlers can still receive the
        // event.
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionLeft || categories.isEmpty()) {
            return false
        }
        focusCategories(
            categories = categories,
            navigationScope = navigationScope,
            selectedCategory = selectedCategory,
            categoryListState = categoryListState,
            categoryRequesters = categoryRequesters
        )
        return true
    }
}
