/*
 * Renders one catalog row of a lazy list as a full-width button chosen by the index the list
 * passes in, and hands that item to onWatch on click.
 */
package br.com.torrevia.iptv.feature.f1

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CatalogItemEntity

class F1ItemContent(
    private val items: List<CatalogItemEntity>,
    private val canWatch: Boolean,
    private val onWatch: (CatalogItemEntity) -> Unit,
    private val first: FocusRequester,
    private val contentEntryRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // Only the first row takes the list's initial focus and links back up to the content entry.
        Button(text = item.title, onClick = remember(canWatch, onWatch, item) {
            {
                // While canWatch is false the click does nothing, and remember rebuilds this
                // handler whenever canWatch, onWatch or the item changes.
                if (canWatch) onWatch(item)
            }
        }, modifier = Modifier.fillMaxWidth(), focusRequester = if (index == 0) first else null, nextFocusUp = if (index == 0) contentEntryRequester else null)
    }
}
