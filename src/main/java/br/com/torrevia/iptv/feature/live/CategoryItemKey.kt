/*
 * Derives each row's lazy-list key by passing the index and its category to the given function.
 */
package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.database.CategoryEntity

private class CategoryItemKey(
    private val key: (Int, CategoryEntity) -> Any,
    private val items: List<CategoryEntity>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])
}
