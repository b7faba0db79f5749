/*
 * Handles a key event in the channel column. A left press with a non-empty channel list is handed
 * to focusChannels, along with the list, the selection, the scroll state, the requesters, the
 * scope and the shared move job, and the event is then consumed.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class ChannelLeftKeyAction(
    private val channels: MutableState<List<CatalogItemEntity>>,
    private val selectedChannel: MutableState<CatalogItemEntity?>,
    private val channelListState: LazyListState,
    private val channelRequesters: Map<String, FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val focusMoveJob: MutableState<Job?>
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only the key-down phase counts, so the matching key-up is not consumed, and an empty
        // list lets the press pass on.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft && channels.value.isNotEmpty()) {
            focusChannels(
                channels,
                selectedChannel,
                channelListState,
                channelRequesters,
                navigationScope,
                focusMoveJob
            )
            true
        } else {
            // Returning false lets other handlers see the event.
            false
        }
    }
}
