/*
 * Gives every category row a null content type, so the lazy list treats all rows alike.
 */
package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.database.CategoryEntity

private class CategoryItemContentType(
    private val items: List<CategoryEntity>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
