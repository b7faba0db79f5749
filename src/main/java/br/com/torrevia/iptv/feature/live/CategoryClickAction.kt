/*
 * Wraps a category so that a parameterless click callback reports that category's id to
 * onCategory.
 */
package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.database.CategoryEntity

private class CategoryClickAction(
    private val onCategory: (String) -> Unit,
    private val category: CategoryEntity,
) : () -> Unit {
    override fun invoke() {
        onCategory(category.id)
    }
}
