/*
 * Returns a callback that sets activatedFocusKey to the row's contentKey before calling onResume,
 * so a handler that reads it gets the updated key.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.WatchProgressEntity

internal fun resumeContinueRow(
    row: WatchProgressEntity,
    onResume: (WatchProgressEntity) -> Unit,
    activatedFocusKey: MutableState<String?>
): () -> Unit = {
    activatedFocusKey.value = row.contentKey;
    onResume(row);
}
