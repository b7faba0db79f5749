/*
 * Handles keys while the live channel guide is shown. A Right-arrow key-down with at least one
 * channel moves focus into the channel list through focusChannels and is consumed. Every other
 * event, including Right with an empty list, returns false.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import br.com.torrevia.iptv.core.database.CatalogItemEntity

import kotlinx.coroutines.CoroutineScope

private class LiveGuideKeyHandler(
    private val channels: List<CatalogItemEntity>,
    private val navigationScope: CoroutineScope,
    private val guideInitialFocusKey: String?,
    private val channelListState: LazyListState,
    private val channelRequesters: Map<String, FocusRequester>,
) {
    fun onKeyEvent(event: KeyEvent): Boolean {
        return when {
            // With no channels there is nothing to focus, so the event falls through to the false
            // branch.
            event.type == KeyEventType.KeyDown &&
                event.key == Key.DirectionRight &&
                channels.isNotEmpty() -> {
                // New states are built for each press. The playing state is the first channel
                // whose key equals guideInitialFocusKey, or null when no key matches, and the job
                // state starts as null.
                focusChannels(
                    channelsState = mutableStateOf(channels),
                    playingState = mutableStateOf(channels.firstOrNull { it.key == guideInitialFocusKey }),
                    state = channelListState,
                    requesterMap = channelRequesters,
                    scope = navigationScope,
                    jobState = mutableStateOf(null),
                )
                true
            }
            else -> false
        }
    }
}
