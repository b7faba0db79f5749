/*
 * Works as a DisposableEffect body. On entry it maps the item's key to its focus requester in a
 * shared cache. On disposal it removes that mapping, unless another requester has taken the key in
 * the meantime.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal class GridRequesterRegistration(
    private val itemRequesterCache: MutableMap<String, FocusRequester>,
    private val item: CatalogItemEntity,
    private val requester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // A later registration under the same key overwrites this one, so the newest requester
        // wins.
        itemRequesterCache[item.key] = requester
        return object : DisposableEffectResult {
            override fun dispose() {
                // Only drop the entry if it still belongs to this requester.
                if (itemRequesterCache[item.key] === requester) {
                    // Example: R1 registers key A and R2 then overwrites it; disposing R1's effect
                    // finds R2 and removes nothing.
                    itemRequesterCache.remove(item.key)
                }
            }
        }
    }
}
