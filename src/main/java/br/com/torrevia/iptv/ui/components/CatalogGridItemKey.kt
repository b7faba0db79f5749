/*
 * Turns a key function of index and category into a function of index alone by looking the
 * category up in the captured list.
 */
package br.com.torrevia.iptv.ui.components

import br.com.torrevia.iptv.core.database.CategoryEntity

@Suppress("PrivatePropertyName")
internal class CatalogGridItemKey(
    private val key: (Int, CategoryEntity) -> Any,
    private val items: List<CategoryEntity>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
