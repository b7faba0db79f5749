/*
 * Handles key-down events on the category list. A right press moves focus over to the channel list
 * when that list has entries, and up and down presses step the category focus by one in either
 * direction. Each branch passes on the states, list states and focus requesters the handler was
 * built with, and the handler keeps no state of its own. Any other event returns false so it can
 * reach other handlers.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class LiveKeyHandler(
    private val channelsState: MutableState<List<CatalogItemEntity>>,
    private val selectedChannelState: MutableState<CatalogItemEntity?>,
    private val channelListState: LazyListState,
    private val channelRequesters: Map<String, FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val focusMoveJobState: MutableState<Job?>,
    private val categoryFocusQueue: DpadFocusQueue,
    private val categoryFocusedIndex: IntArray,
    private val categories: List<CategoryEntity>,
    private val categoryListState: LazyListState,
    private val categoryRequesters: Map<String, FocusRequester>,
) : (KeyEvent) -> Boolean {
    private val channels by channelsState

    override fun invoke(keyEvent: KeyEvent): Boolean = when {
        keyEvent.type == KeyEventType.KeyDown &&
                keyEvent.key == Key.DirectionRight &&
                channels.isNotEmpty() -> {
            // This branch returns true whatever focusChannels does, so the right press is consumed
            // whenever channels exist; with an empty list it falls through to false.
            focusChannels(
                channelsState,
                selectedChannelState,
                channelListState,
                channelRequesters,
                navigationScope,
                focusMoveJobState,
            )
            true
        }

        // The value returned by moveCategory becomes the handled flag, with 1 for down and -1 for
        // up.
        keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionDown -> moveCategory(
            categoryFocusQueue,
            categoryFocusedIndex,
            categories,
            categoryListState,
            categoryRequesters,
            1,
        )

        keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionUp -> moveCategory(
            categoryFocusQueue,
            categoryFocusedIndex,
            categories,
            categoryListState,
            categoryRequesters,
            -1,
        )

        else -> false
    }
}
