/*
 * Lists the account's watch history and restores where the user left off on this screen. Rows come
 * from a repository flow, and posters are looked up again whenever the rows change. Each row's
 * content key maps to a focus requester, and the screen state store keeps the scroll position and
 * the last focused row between visits. D-pad moves go through a focus queue that is rebuilt with
 * the row set. A clear button deletes the history and then sends focus to the empty-state box.
 */
package br.com.torrevia.iptv.feature.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import br.com.torrevia.iptv.core.player.PlayerManager
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.components.formatClock
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** Movies and episodes watched on this account, newest first; a row resumes where it stopped. */
@Composable
fun HistoryScreen(
    catalog: CatalogRepository,
    provisioning: IptvProvisioning,
    screenState: ScreenStateStore,
    playerManagerProvider: () -> PlayerManager,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    onOpenPlayer: () -> Unit,
) {
    val rows by catalog.history().collectAsState(initial = emptyList())
    // Starts as an empty map and is recomputed in the background each time the rows list changes,
    // so posters appear after the rows do.
    val posters = produceState(emptyMap<String, String>(), rows) { value = catalog.progressDisplayPosters(rows) }
    val rowKeys = remember(rows) { rows.map { it.contentKey } }
    // The first row reuses the caller's content-entry requester, so outside navigation lands on
    // it; every other row gets its own. With duplicate content keys, toMap keeps only the last
    // pair, so those rows share one requester.
    val rowRequesters = remember(rowKeys, contentEntryRequester) {
        rowKeys.mapIndexed { index, key -> key to if (index == 0 && contentEntryRequester != null) contentEntryRequester else FocusRequester() }.toMap()
    }
    val clearRequester = remember { FocusRequester() }
    // The empty-state box takes the caller's requester when one is given, so entering the content
    // area focuses it. Otherwise it uses a local one.
    val emptyRequester = contentEntryRequester ?: remember { FocusRequester() }
    var cleared by remember { mutableStateOf(false) }
    // The list opens at the index and offset saved for this route, with missing or negative values
    // read as 0.
    val listState = rememberLazyListState(
        (screenState.scrollIndex[AppRoute.HISTORY] ?: 0).coerceAtLeast(0),
        (screenState.scrollOffset[AppRoute.HISTORY] ?: 0).coerceAtLeast(0),
    )
    val scope = rememberCoroutineScope()
    // A one-element array holds the focused index without causing recomposition, and it starts
    // again at 0 whenever the row keys change. The focus queue below is rebuilt for each new set
    // of row keys in the same way.
    val dpadFocused = remember(rowKeys) { intArrayOf(0) }
    val dpadMoves = remember(rowKeys) { DpadFocusQueue(scope) }
    // DisposableEffect calls the returned handle's dispose when the queue is replaced or the
    // screen leaves composition.
    DisposableEffect(dpadMoves) { DpadMovesDisposable(dpadMoves) }
    LaunchedEffect(listState) {
        // Only changes in the first visible index or its offset reach the collector, so an idle
        // list does not write the same position again.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect(HistoryScrollCollector(screenState))
    }
    // Back from the player focus returns to the row last focused; once cleared, to the empty list's box.
    LaunchedEffect(rowKeys, cleared) {
        // The result is -1 when no row was stored for this route or the stored key is no longer in
        // the list.
        val index = rowKeys.indexOf(screenState.focusedItem[AppRoute.HISTORY])
        // Focus is moved only when a stored row is present, or when the history has just been
        // cleared and the list is empty. On first load with no stored row, focus is left alone.
        if (index < 0 && !(cleared && rowKeys.isEmpty())) return@LaunchedEffect
        // Waiting one frame lets the rows or the empty box compose and attach their requesters
        // first. A request on an unattached requester throws, which runCatching absorbs.
        withFrameNanos { }
        if (index >= 0) DpadNavigation.focusListItem(listState, index, rowRequesters[rowKeys[index]]) else runCatching { emptyRequester.requestFocus() }
    }
    val rowItem = HistoryRowItem(
        rows, rowRequesters, rows, clearRequester, topNavRequester, dpadFocused, screenState,
        provisioning, playerManagerProvider, posters, onOpenPlayer,
    )

    Column(Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 22.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                UltraText("HISTÓRICO", fontSize = 24, bold = true)
                UltraText("Filmes e episódios assistidos neste perfil.", color = UltraColors.muted, fontSize = 11)
            }
            if (rows.isNotEmpty()) {
                TvFocusableBox(
                    onClick = { scope.launch { ClearHistoryAction(catalog)(this); cleared = true } },
                    modifier = Modifier.width(170.dp).height(40.dp),
                    focusRequester = clearRequester,
                    focusUp = topNavRequester,
                    focusDown = rowRequesters[rowKeys.first()],
                    content = HistoryScreenComposableSingletons.lambda1376402447,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        if (rows.isEmpty()) {
            // The click does nothing. The box exists so focus has a target when there are no rows.
            TvFocusableBox(
                onClick = {},
                contentPadding = PaddingValues(16.dp),
                focusRequester = emptyRequester,
                focusUp = topNavRequester,
                content = HistoryScreenComposableSingletons.lambda734934223Getter,
            )
        } else {
            LazyColumn(
                Modifier.fillMaxSize().onPreviewKeyEvent(HistoryDpadKeyHandler(dpadMoves, dpadFocused, rows, listState, rowRequesters, rowKeys)),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by content key, so item state follows a row when the list
                // reorders.
                items(rows.size, key = RowKeyProvider({ _, row -> row.contentKey }, rows), contentType = RowContentTypeProvider(rows)) { index ->
                    rowItem(this, index)
                }
            }
        }
    }
}

/** One history line: poster, title, episode and how far it was watched. */
@Composable
internal fun HistoryRow(
    row: WatchProgressEntity,
    imageUrl: String,
    subtitle: String?,
    requester: FocusRequester?,
    focusUp: FocusRequester?,
    focusDown: FocusRequester?,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(92.dp),
        focusRequester = requester,
        focusUp = focusUp,
        focusDown = focusDown,
        onFocused = onFocused,
        contentPadding = PaddingValues(8.dp),
    ) { focused ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // A dark placeholder fills the poster slot, so the row keeps its layout while the
            // image loads or when there is none.
            Box(Modifier.width(120.dp).height(76.dp).background(Color(0xFF17171D))) {
                if (imageUrl.isNotBlank()) AsyncImage(model = imageUrl, contentDescription = row.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Column(Modifier.weight(1f)) {
                UltraText(row.title, fontSize = 15, bold = focused, maxLines = 1)
                // For an episode, the line joins series, season and number, for example "Série •
                // T2 E5". Any other content type reads "Filme".
                val episode = if (row.contentType == "episode") "${row.seriesTitle} • T${row.seasonNumber} E${row.episodeNumber}" else "Filme"
                // A non-null subtitle from the caller takes the place of the built episode line.
                UltraText(subtitle ?: episode, fontSize = 11, color = UltraColors.muted, maxLines = 1)
                // Finished items show "Assistido" in green. Others show the stored position in
                // red.
                UltraText(
                    if (row.completed) "Assistido" else "Parou em ${formatClock(row.positionMs)}",
                    fontSize = 11,
                    color = if (row.completed) UltraColors.Green else UltraColors.red,
                )
            }
        }
    }
}
