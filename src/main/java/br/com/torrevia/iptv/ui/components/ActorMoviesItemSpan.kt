/*
 * Turns a span function that also takes the item into an index-only span lambda for a lazy grid.
 * The item is looked up as items[index], so every index must be inside items.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import br.com.torrevia.iptv.core.database.CatalogItemEntity

/** Span of each filmography grid item, taken from [span]. */
class ActorMoviesItemSpan(
    private val span: (LazyGridItemSpanScope, Int, CatalogItemEntity) -> GridItemSpan,
    private val items: List<CatalogItemEntity>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
