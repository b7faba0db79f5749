/*
 * Click action that passes entity to onWatch only when canWatch is true; otherwise it does
 * nothing.
 */
package br.com.torrevia.iptv.feature.f1

import br.com.torrevia.iptv.core.database.CatalogItemEntity

private class F1WatchAction(
    private val canWatch: Boolean,
    private val onWatch: (CatalogItemEntity) -> Unit,
    private val entity: CatalogItemEntity,
) : () -> Unit {
    override fun invoke() {
        if (canWatch) onWatch(entity)
    }
}
