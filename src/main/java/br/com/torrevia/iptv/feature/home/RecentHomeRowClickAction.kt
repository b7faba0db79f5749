/*
 * Binds a catalog-item callback to one item as a no-argument function that can be cached and
 * reused as a click handler.
 */
package br.com.torrevia.iptv.feature.home

import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class RecentHomeRowClickAction(
    private val onClick: (CatalogItemEntity) -> Unit,
    private val original: CatalogItemEntity
) : () -> Unit {
    override fun invoke() {
        onClick(original)
    }
}
