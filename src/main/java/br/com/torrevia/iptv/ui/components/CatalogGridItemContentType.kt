/*
 * Supplies a lazy grid content type for each category index, returning null for every category.
 */
package br.com.torrevia.iptv.ui.components

import br.com.torrevia.iptv.core.database.CategoryEntity

@Suppress("PrivatePropertyName")
internal class CatalogGridItemContentType(
    private val items: List<CategoryEntity>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val category = items[index]
        return null
    }
}
