/*
 * Builds a callback that, when run, stores the row's contentKey as the last focused continue key.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.WatchProgressEntity

internal fun focusContinueRow(
    row: WatchProgressEntity,
    lastFocusedContinueKey: MutableState<String?>
): () -> Unit = {
    lastFocusedContinueKey.value = row.contentKey;
}
