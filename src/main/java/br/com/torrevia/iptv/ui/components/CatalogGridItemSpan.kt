/*
 * Turns a span function of scope, index and category into the two-argument form a lazy grid span
 * callback takes. The category is read from the captured list at the given index, so the list must
 * match the grid's item count.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import br.com.torrevia.iptv.core.database.CategoryEntity

@Suppress("PrivatePropertyName")
internal class CatalogGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, CategoryEntity) -> GridItemSpan,
    private val items: List<CategoryEntity>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        return span(scope, index, items[index])
    }
}
