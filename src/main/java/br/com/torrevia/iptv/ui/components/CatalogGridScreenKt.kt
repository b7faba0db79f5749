/*
 * Holds the state and focus helpers for a TV catalog screen that shows categories and a grid of
 * items for one content type. Most state is keyed by contentType, so switching content type resets
 * it. Category moves go through a DpadFocusQueue and per-category FocusRequesters. Grid focus
 * first scrolls the item into view, then retries its FocusRequester for a few frames.
 * navigateFocus runs focus work one job at a time.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.ExperimentalTvMaterial3Api
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.core.parental.AdultContentPolicy
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalFoundationApi::class,
    ExperimentalComposeUiApi::class,
    ExperimentalTvMaterial3Api::class
)
fun CatalogGridScreen(
    contentType: String,
    title: String,
    accentColor: Color,
    accentContainerColor: Color,
    emptyCategoryTitle: String,
    emptyCategoryDetail: String,
    emptyItemsTitle: String,
    adultAccessManager: AdultAccessManager,
    onOpenSettings: () -> Unit,
    onItemSelected: (CatalogItemEntity) -> Unit,
    viewModel: CatalogViewModel = hiltViewModel()
) {
    // One-element array whose slot 0 is the value passed to categoryFocusQueue.currentIndex.
    val emptyIndices = remember { IntArray(1) }
    // rememberSaveable keeps these values across activity recreation, while the contentType key
    // discards them when the content type changes.
    var requestedCategoryId by rememberSaveable(contentType) { mutableStateOf<String?>(null) }
    var items by remember(contentType) { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    var selectedItemKey by rememberSaveable(contentType) { mutableStateOf(-1) }
    // Plain remember keyed by contentType, so this state is lost on recreation and reset whenever
    // contentType changes.
    var selectionReady by remember(contentType) { mutableStateOf(false) }
    var gridFocused by remember(contentType) { mutableStateOf(false) }
    var pendingAdultCategory by remember(contentType) { mutableStateOf<CategoryEntity?>(null) }
    var focusedItem by remember(contentType) { mutableStateOf<CatalogItemEntity?>(null) }
    var focusedItemKey by remember(contentType) { mutableStateOf<String?>(null) }
    val categories = remember(contentType) { mutableStateListOf<CategoryEntity>() }
    val categoryFocusQueue = remember(contentType) { DpadFocusQueue() }
    val categoryFocusRequesters = remember(contentType) {
        mutableStateMapOf<String, FocusRequester>()
    }
    // Keyed by item key, and read again each frame by requestGridFocus.
    val gridItemFocusRequesters = remember(contentType) {
        mutableStateMapOf<String, FocusRequester>()
    }
    val categoryListState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Holds the most recent focus job so that navigateFocus can cancel it.
    var navigationJob by remember(contentType) { mutableStateOf<Job?>(null) }

    // Cancels any pending focus move before starting the next one.
    fun navigateFocus(block: suspend () -> Unit) {
        // Cancelling first means rapid key presses leave only the newest block running, once the
        // earlier block reaches a suspension point.
        val previous = navigationJob
        if (previous != null) {
            previous.cancel()
        }
        navigationJob = scope.launch {
                block()
        }
    }

    fun moveCategory(delta: Int): Boolean {
        // For example, a current index of 2 with delta -1 gives 1.
        val nextIndex = categoryFocusQueue.currentIndex(emptyIndices[0]) + delta
        return when {
            nextIndex in categories.indices -> {
                categoryFocusQueue.moveTo(nextIndex) { index ->
                    val requester = categoryFocusRequesters[categories[index].id]
                    DpadNavigation.focusListItem(categoryListState, index, requester)
                }
                true
            }
            else -> delta > 0
        }
    }

    fun chooseCategory(category: CategoryEntity) {
        // A locked adult category is only parked in pendingAdultCategory, and requestedCategoryId
        // stays unchanged.
        if (AdultContentPolicy.isAdult(category) && !adultAccessManager.isUnlocked()) {
            pendingAdultCategory = category
        } else {
            requestedCategoryId = category.id
        }
    }

    suspend fun requestGridFocus(index: Int) {
        // Guards an empty list or a stale index.
        if (index !in items.indices) return
        val itemKey = items[index].key

        // Scrolls first so the item gets composed and can register its requester.
        DpadNavigation.revealGridItem(gridState, index)
        if (gridItemFocusRequesters[itemKey]?.requestFocus() == true) return

        // The item may not be composed yet, so retry over the next few frames.
        repeat(4) {
            withFrameNanos {}
            val requester = gridItemFocusRequesters[itemKey]
            if (requester != null) {
                // requestFocus can throw if the requester is not yet attached, so a throw counts
                // as a failed attempt.
                val requested = runCatching {
                    requester.requestFocus()
                }.getOrDefault(false)
                if (requested) return
            }
        }
    }

}
