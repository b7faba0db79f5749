/*
 * Shows a remote-driven search screen. Its on-screen keyboard edits a saved query, and the
 * right-hand grid lists either the matching titles or a popular list. Two keyed effects fetch from
 * CatalogRepository: the popular list whenever a refresh counter changes, and the search a short
 * while after the query stops changing. Focus requesters for keys and posters are rebuilt with the
 * shown list, so D-pad moves, the keyboard-to-grid jump and the restored focus each target the
 * current items. Scroll position and the focused item go through ScreenStateStore, which lets a
 * return to this screen put focus back on a result.
 */
package br.com.torrevia.iptv.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.PosterCard
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Builds one key per character of each string, passing the character, its uppercase form and the
 * character again, so "abcdefg" becomes a row of seven keys.
 */
private fun letterRows(vararg rows: String) = rows.map { row -> row.map { VirtualKey(it.toString(), it.uppercaseChar().toString(), it.toString()) } }

/**
 * Both layouts end with this row; only the label of the mode key differs.
 */
private fun controlRow(modeLabel: String) = listOf(
    VirtualKey("space", "Espaço", " "),
    VirtualKey("backspace", "⌫", ""),
    VirtualKey("mode", modeLabel, ""),
    VirtualKey("clear", "Limpar", ""),
)

internal val alphaKeyboardRows: List<List<VirtualKey>> = letterRows("abcdefg", "hijklmn", "opqrstu", "vwxyz") + listOf(controlRow("123"))

/**
 * The last row holds just "0", so this layout's rows have 3, 3, 3, 1 and 4 keys.
 */
internal val numericKeyboardRows: List<List<VirtualKey>> = letterRows("123", "456", "789", "0") + listOf(controlRow("ABC"))

/**
 * Search over the local movies and series. With no query the grid shows the titles most opened on
 * the service; typing on the remote's keyboard narrows it to matching titles.
 */
@Composable
fun SearchScreen(
    catalog: CatalogRepository,
    screenState: ScreenStateStore,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    onItemClick: (CatalogItemEntity) -> Unit,
) {
    // Kept by the shell's saveable state, so they are still there back from a result's details.
    var query by rememberSaveable { mutableStateOf("") }
    // Saved like the query, so a restored screen comes back in the same keyboard layout; the
    // loading flags and lists below are not saved and are fetched again.
    val numericMode = rememberSaveable { mutableStateOf(false) }
    val searchLoading = remember { mutableStateOf(false) }
    val popularLoading = remember { mutableStateOf(false) }
    var results by remember { mutableStateOf(emptyList<CatalogItemEntity>()) }
    var popular by remember { mutableStateOf(emptyList<CatalogItemEntity>()) }
    // Stays 0 until the refresh button is pressed; each press changes it and restarts the
    // popular-list effect.
    var popularToken by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val gridState = rememberLazyGridState()
    val refreshRequester = remember { FocusRequester() }
    // Without a requester from the shell, upward moves from the top row go to the default
    // requester.
    val topNav = topNavRequester ?: FocusRequester.Default
    // Both layouts share the ids "space", "backspace", "mode" and "clear"; associate keeps one
    // requester per id, so those four keys use the same requester in either layout.
    val keyRequesters = remember { (alphaKeyboardRows + numericKeyboardRows).flatten().associate { it.id to FocusRequester() } }
    // "a" is the first alpha key; it is the fallback target when no entry requester is supplied.
    val searchRequester = contentEntryRequester ?: keyRequesters.getValue("a")
    val showingSearch = query.isNotBlank()
    val displayItems = if (showingSearch) results else popular
    // The keyed values below are rebuilt only when this key list changes, not on every
    // recomposition.
    val displayKeys = remember(displayItems) { displayItems.map { it.key } }
    val posterRequesters = remember(displayKeys) { displayKeys.associateWith { FocusRequester() } }
    // A one-slot array so the grid handler and cells can share and update the focused index
    // without causing recomposition; a new list starts it at 0.
    val dpadFocused = remember(displayKeys) { intArrayOf(0) }
    val dpadMoves = remember(displayKeys) { DpadFocusQueue(scope) }
    // Keyed on the queue, so the result made for an old queue is disposed when a new list brings a
    // new queue.
    DisposableEffect(dpadMoves) { SearchDpadDisposable(dpadMoves) }

    LaunchedEffect(popularToken) {
        popularLoading.value = true
        // On first launch the token is 0, so forceRefresh is false; after one press it is 1 and
        // forceRefresh becomes true.
        popular = catalog.popularSearch(12, forceRefresh = popularToken > 0)
        popularLoading.value = false
    }
    // A new query cancels the running effect, so typing "a" then "ab" within 350 ms drops the
    // search for "a" during its delay.
    LaunchedEffect(query) {
        // A blank query, such as a single space, clears results and loading, and the grid falls
        // back to the popular list.
        if (query.isBlank()) {
            results = emptyList()
            searchLoading.value = false
            return@LaunchedEffect
        }
        // Waits for a short pause in typing before querying.
        delay(350)
        searchLoading.value = true
        results = catalog.search(query)
        searchLoading.value = false
    }
    // Runs once on first composition and again each time the layout flips.
    LaunchedEffect(numericMode.value) { focusFirstKey(numericMode, keyRequesters) }
    // Back with a kept query, focus returns once to the result that was focused when it loads.
    var restoreResult by remember { mutableStateOf(query.isNotBlank()) }
    // With a kept query, the first list is the still-empty results, so the index is -1 and the
    // flag stays true; when results arrive the keys change, this runs again and focuses the stored
    // item.
    LaunchedEffect(displayKeys) {
        val index = displayKeys.indexOf(screenState.focusedItem[AppRoute.SEARCH])
        if (!restoreResult || !showingSearch || index < 0) return@LaunchedEffect
        // Cleared before focusing, so later list changes never take focus again.
        restoreResult = false
        DpadNavigation.focusGridItem(gridState, index, posterRequesters[displayKeys[index]])
    }
    LaunchedEffect(gridState) {
        // Pairs index and offset, so a scroll within the same first item still emits;
        // distinctUntilChanged skips repeated pairs.
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect(ScrollPositionCollector<Pair<Int, Int>>(screenState))
    }
    // Recreated on each composition with the current list and requesters; the keyboard hands it to
    // the last key of every row as its right-move action.
    val focusResults = FocusResultsAction(displayItems, scope, searchLoading, popularLoading, screenState, gridState, posterRequesters)

    Row(Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 22.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(Modifier.width(340.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            UltraText("BUSCAR", fontSize = 24, bold = true)
            Box(
                Modifier.fillMaxWidth().height(46.dp).background(Color(0xFF121218), RoundedCornerShape(12.dp)).padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                UltraText(query.ifBlank { "Digite o nome do filme ou série" }, fontSize = 15, color = if (query.isBlank()) UltraColors.muted else UltraColors.text, maxLines = 1)
            }
            (if (numericMode.value) numericKeyboardRows else alphaKeyboardRows).forEachIndexed { rowIndex, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Space appends " ", backspace on an empty query leaves it empty, and clear
                    // empties it; each change restarts the search effect.
                    row.forEachIndexed { keyIndex, key ->
                        TvFocusableBox(
                            onClick = {
                                when (key.id) {
                                    "backspace" -> query = query.dropLast(1)
                                    "clear" -> query = ""
                                    "mode" -> numericMode.value = !numericMode.value
                                    else -> query += key.value
                                }
                            },
                            // The first key also takes the shell's entry requester, beside its own.
                            modifier = Modifier.weight(1f).height(42.dp)
                                .then(if (rowIndex == 0 && keyIndex == 0 && contentEntryRequester != null) Modifier.focusRequester(contentEntryRequester) else Modifier),
                            cornerRadius = 9.dp,
                            focusRequester = keyRequesters[key.id],
                            focusUp = if (rowIndex == 0) topNav else null,
                            onDpadRight = if (keyIndex == row.lastIndex) focusResults else null,
                        ) {
                            // Label only; the value a key types comes from its value, not from
                            // this text.
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { UltraText(key.label, fontSize = 13, bold = true, maxLines = 1) }
                        }
                    }
                }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UltraText(if (showingSearch) "Resultados para \"$query\"" else "Mais buscados", fontSize = 16, bold = true, modifier = Modifier.weight(1f))
                if (!showingSearch) {
                    // Shown only with the popular list, so it is absent while search results are
                    // shown.
                    TvFocusableBox(
                        onClick = { popularToken++ },
                        modifier = Modifier.width(130.dp).height(36.dp),
                        focusRequester = refreshRequester,
                        focusUp = topNav,
                    ) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { UltraText("Atualizar", fontSize = 12, bold = true) } }
                }
            }
            Spacer(Modifier.height(10.dp))
            when {
                // A search in progress always shows loading, but a popular refresh does so only
                // while there is no popular list, so pressing refresh keeps the old posters on
                // screen until the new list arrives.
                searchLoading.value || (popularLoading.value && !showingSearch && popular.isEmpty()) ->
                    UltraText("Carregando...", fontSize = 14, color = UltraColors.muted)
                displayItems.isEmpty() ->
                    UltraText(if (showingSearch) "Nada encontrado." else "Nenhuma sugestão no momento.", fontSize = 14, color = UltraColors.muted)
                else -> {
                    // Builds the cell content from the current list, requesters and shared focus
                    // index; the grid calls it with its item scope and the item index.
                    val cell = SearchGridItemContent(displayItems, posterRequesters, searchRequester, showingSearch, topNav, refreshRequester, onItemClick, dpadFocused, screenState)
                    // Key events are seen here before the focused poster gets them, and are passed
                    // to the grid's D-pad handler with the current queue and requesters.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(5),
                        state = gridState,
                        modifier = Modifier.fillMaxSize().onPreviewKeyEvent(GridDpadKeyHandler(dpadMoves, dpadFocused, displayItems, gridState, posterRequesters, displayKeys)),
                    ) {
                        // Items are keyed by each entry's key, so the grid keeps item identity and
                        // scroll position across lists that share entries.
                        items(displayItems.size, key = { index -> displayKeys[index] }, contentType = SearchGridContentType(displayItems)) { index ->
                            cell(this, index)
                        }
                    }
                }
            }
        }
    }
}

/** One result poster, linked left to the keyboard and up to the header. */
@Composable
internal fun SearchPosterCard(
    item: CatalogItemEntity,
    requester: FocusRequester?,
    focusLeft: FocusRequester?,
    focusUp: FocusRequester?,
    onClick: () -> Unit,
    onFocused: () -> Unit,
) {
    // Fills the grid cell's width with 6 dp padding; all focus links and callbacks pass straight
    // through to PosterCard.
    PosterCard(
        item = item,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(6.dp),
        requester = requester,
        focusLeft = focusLeft,
        focusUp = focusUp,
        onFocused = onFocused,
    )
}
