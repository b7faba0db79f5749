/*
 * Function object that, when invoked, passes its stored catalog item to the onItemClick callback.
 */
package br.com.torrevia.iptv.feature.search

import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class ItemClickAction(
    private val onItemClick: (CatalogItemEntity) -> Unit,
    private val item: CatalogItemEntity
) : () -> Unit {
    override fun invoke() {
        onItemClick(item)
    }
}
