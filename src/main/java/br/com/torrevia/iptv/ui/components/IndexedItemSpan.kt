/*
 * Adapts a span function that also needs the item into the (scope, index) span shape a lazy grid
 * expects, fetching items[index] on each call.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class IndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, CatalogItemEntity) -> GridItemSpan,
    private val items: List<CatalogItemEntity>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope is passed through unchanged, so the wrapped function can still read grid
        // values such as maxLineSpan.
        return span.invoke(scope, index, items[index])
    }
}
