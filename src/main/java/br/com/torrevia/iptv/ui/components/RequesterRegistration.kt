/*
 * Uses the same register-on-enter, remove-on-dispose effect as GridRequesterRegistration, but is
 * private to this file. It maps the item's key to its focus requester in the shared cache while
 * the effect is active.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity

private class RequesterRegistration(
    private val itemRequesterCache: MutableMap<String, FocusRequester>,
    private val item: CatalogItemEntity,
    private val requester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        itemRequesterCache[item.key] = requester
        return object : DisposableEffectResult {
            override fun dispose() {
                // Only drop the entry if it still belongs to this requester.
                if (itemRequesterCache[item.key] === requester) {
                    // Reached only when no newer requester has replaced this one under the key.
                    itemRequesterCache.remove(item.key)
                }
            }
        }
    }
}
