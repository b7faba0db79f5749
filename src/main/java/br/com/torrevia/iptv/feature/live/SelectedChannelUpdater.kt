/*
 * Applies a channel selection after a 120 ms wait, but only if the category it came from is still
 * the selected one, so a selection made before the category changed is discarded.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import kotlinx.coroutines.delay

internal class SelectedChannelUpdater(
    private val selectedCategoryState: MutableState<String>,
    private val selectedChannelState: MutableState<CatalogItemEntity?>,
) {
    private val selectedCategory by selectedCategoryState
    private var selected by selectedChannelState

    suspend operator fun invoke(selection: Pair<String, CatalogItemEntity>) {
        val (selectionCategory, item) = selection
        delay(120)
        if (selectionCategory == selectedCategory) selected = item
    }
}
