/*
 * Returns a callback that stores the item's key in activatedFocusKey before calling
 * onOpenCatalogItem, so a handler that reads activatedFocusKey sees the new key.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity

internal fun openCatalogItem(
    item: CatalogItemEntity,
    onOpenCatalogItem: (CatalogItemEntity) -> Unit,
    activatedFocusKey: MutableState<String?>
): () -> Unit = {
    activatedFocusKey.value = item.key;
    onOpenCatalogItem(item);
}
