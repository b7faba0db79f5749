package br.com.torrevia.iptv.ui.components

import br.com.torrevia.iptv.core.database.CategoryEntity

@Suppress("PrivatePropertyName")
internal class CatalogGridItemContentType(
    private val items: List<CategoryEntity>
) : Function1<Int, Any?> {
    /**
     * Always null, so every cell shares one content type, but items[index] still throws on a bad
     * index.
     */
    override fun invoke(p1: Int): Any? {
        val index = p1
        val category = items[index]
        return null
    }
}
