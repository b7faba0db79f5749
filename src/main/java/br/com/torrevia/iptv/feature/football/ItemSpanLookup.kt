/*
 * Adapts a per-item span function into the index-based span lookup that a lazy grid expects,
 * running it as an extension on the given span scope.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLookup(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(itemScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return itemScope.span(items[index])
    }
}
