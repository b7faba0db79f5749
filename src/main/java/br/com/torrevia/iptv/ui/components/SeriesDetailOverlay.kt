/*
 * Renders a full-screen detail view for one series: backdrop and poster, favorite and back
 * buttons, a title and metadata panel, a row of season tabs and the episode list for the selected
 * season. Fields from details win over those of series whenever they are non-blank. Each button,
 * season tab and episode row has its own FocusRequester, and the D-pad callbacks route focus
 * between them. Moves within the season row and within the episode list go through one
 * DpadFocusQueue per list. Three LaunchedEffects keep the selected season tab scrolled into view,
 * reveal the target episode, and place initial focus once loading settles.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.releaseDatePtBr
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.DpadNavigation
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage

@Composable
fun SeriesDetailOverlay(
    series: CatalogItemEntity,
    details: MovieDetails? = null,
    episodes: List<SeriesEpisodeEntity>,
    selectedSeason: Int,
    progress: Map<String, WatchProgressEntity>,
    loading: Boolean,
    error: String,
    favorite: Boolean = false,
    topNavRequester: FocusRequester? = null,
    contentEntryRequester: FocusRequester? = null,
    initialEpisodeIndex: Int = 0,
    restoreEpisodeFocus: Boolean = false,
    onSeason: (Int) -> Unit,
    onEpisodeFocused: (Int) -> Unit = {},
    onEpisode: (SeriesEpisodeEntity, Long) -> Unit,
    onToggleFavorite: () -> Unit = {},
    onClose: () -> Unit
) {
    // Distinct season numbers in ascending order; for example, episodes from seasons 2, 1, 2 give
    // [1, 2]. The list is empty when there are no episodes.
    val seasons = remember(episodes) { episodes.map { it.seasonNumber }.distinct().sorted() }
    // Keeps input order. The list is empty when selectedSeason matches no episode, and the episode
    // list then shows no rows.
    val episodesBySeason = remember(episodes, selectedSeason) {
        episodes.filter { it.seasonNumber == selectedSeason }
    }
    // Each value from details is used only when it is non-blank and otherwise falls back to
    // series; for example, details.title "" or a null details both give series.title.
    val backdrop = details?.backdrop?.takeIf { it.isNotBlank() } ?: series.backdrop
    val poster = details?.poster?.takeIf { it.isNotBlank() } ?: series.poster
    val title = details?.title?.ifBlank { series.title } ?: series.title
    val rating = details?.rating?.ifBlank { series.rating } ?: series.rating
    // These are empty without details, and the panel below then shows a loading or "not informed"
    // placeholder chosen by loading.
    val plot = details?.plot.orEmpty()
    val cast = details?.cast.orEmpty()
    val year = details?.year?.ifBlank { series.releaseYear } ?: series.releaseYear
    val releaseDate = releaseDatePtBr(year).takeIf { it.isNotBlank() }
    val genre = details?.genre?.takeIf { it.isNotBlank() }
    // Joins only the parts that are present, so a date "X" and genre "Drama" give "X • Drama".
    // With neither part the text is empty and the metadata line is not drawn.
    val metaText = listOfNotNull(releaseDate, genre).joinToString(" • ")
    // Keyed on series.key, so a different series gets fresh requesters for its two buttons.
    val favoriteRequester = remember(series.key) { FocusRequester() }
    val closeRequester = remember(series.key) { FocusRequester() }
    // The first season reuses the caller's entry requester so outside navigation lands on it.
    val seasonRequesters = remember(seasons, contentEntryRequester) {
        // When contentEntryRequester is null, every season gets a new requester. The whole map is
        // rebuilt whenever seasons or the entry requester change.
        seasons.mapIndexed { index, season ->
            season to (if (index == 0 && contentEntryRequester != null) contentEntryRequester else FocusRequester())
        }.toMap()
    }
    // Used as a remember key so the episode requesters are rebuilt when episode identities change,
    // not only when the count does.
    val episodeKeys = remember(episodesBySeason) { episodesBySeason.map { it.key } }
    // Holds one requester per episode, index-aligned with episodesBySeason. Rows, moveEpisode and
    // the focus effects all look requesters up by that index.
    val episodeRequesters = remember(selectedSeason, episodeKeys) {
        List(episodesBySeason.size) { FocusRequester() }
    }
    val seasonListState = rememberLazyListState()
    val episodeListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Each series and season pair gets its own queue. The DisposableEffect cancels the old queue
    // when the key changes or the overlay leaves composition, so its pending moves do not act on
    // stale requesters.
    val episodeQueue = remember(series.key, selectedSeason) { DpadFocusQueue(scope) }
    DisposableEffect(episodeQueue) { onDispose { episodeQueue.cancel() } }
    val seasonQueue = remember(series.key, seasons) { DpadFocusQueue(scope) }
    DisposableEffect(seasonQueue) { onDispose { seasonQueue.cancel() } }
    // Starts from restoreEpisodeFocus once per series, so later changes to that parameter for the
    // same series are ignored. The third LaunchedEffect clears it after a single restore.
    var pendingEpisodeRestore by remember(series.key) { mutableStateOf(restoreEpisodeFocus) }
    // Falls back to the first season's requester when selectedSeason is not among seasons, and is
    // null when there are no seasons. The buttons use it as their right-hand target.
    val selectedSeasonRequester = seasonRequesters[selectedSeason]
        ?: seasons.firstOrNull()?.let { seasonRequesters[it] }
    // Null when the selected season has no episodes, so moving down from a season tab is then
    // cancelled.
    val firstEpisodeRequester = episodeRequesters.firstOrNull()

    // The target is the queue's current index for fromIndex plus delta. A target inside the list
    // is handed to the queue, and a negative one cancels pending moves and jumps to the season
    // tab. A target past the end does nothing; for example, with 5 episodes at index 4 and delta
    // +1, the target is 5. The function returns true in every case.
    fun moveEpisode(fromIndex: Int, delta: Int): Boolean {
        val target = episodeQueue.currentIndex(fromIndex) + delta
        if (target >= 0 && target < episodesBySeason.size) {
            episodeQueue.moveTo(target) { index ->
                DpadNavigation.focusListItem(episodeListState, index, episodeRequesters[index])
            }
        } else if (target < 0) {
            episodeQueue.cancel()
            // Uses the same fallback as selectedSeasonRequester.
            val requester = seasonRequesters[selectedSeason]
                ?: seasons.firstOrNull()?.let { seasonRequesters[it] }
            requester?.requestFocus()
        }
        return true
    }

    // Mirrors moveEpisode for the season row. Going left past the first tab focuses the favorite
    // button, and going right past the last tab does nothing.
    fun moveSeason(fromIndex: Int, delta: Int): Boolean {
        val target = seasonQueue.currentIndex(fromIndex) + delta
        if (target >= 0 && target < seasons.size) {
            seasonQueue.moveTo(target) { index ->
                DpadNavigation.focusListItem(seasonListState, index, seasonRequesters[seasons[index]])
            }
        } else if (target < 0) {
            seasonQueue.cancel()
            favoriteRequester.requestFocus()
        }
        return true
    }

    // Scrolls only when the selected tab is not among the visible items. For example, seasons [1,
    // 2, 3] with season 3 selected scroll to index 2 if it is off-screen. An unknown season is
    // skipped, and runCatching absorbs any failure to scroll.
    LaunchedEffect(selectedSeason, seasons) {
        val index = seasons.indexOf(selectedSeason)
        if (index < 0) return@LaunchedEffect
        val info = seasonListState.layoutInfo
        if (info.visibleItemsInfo.none { it.index == index }) {
            runCatching { seasonListState.scrollToItem(index) }
        }
    }

    // Runs on each season switch or change of episode keys. A pending restore clamps the caller's
    // index, so 12 with 8 episodes gives 7; otherwise the target is 0. Waiting one frame lets the
    // LazyColumn compose the new rows before revealing the target.
    LaunchedEffect(selectedSeason, episodeKeys) {
        if (episodesBySeason.isEmpty()) return@LaunchedEffect
        val targetIndex = if (pendingEpisodeRestore) {
            initialEpisodeIndex.coerceIn(0, episodesBySeason.lastIndex.coerceAtLeast(0))
        } else {
            0
        }
        onEpisodeFocused(targetIndex)
        withFrameNanos { }
        DpadNavigation.revealListItem(episodeListState, targetIndex)
    }

    // Waits two frames so lists and requesters are attached before focusing. Because loading and
    // the episode count are keys, focus is placed again when loading ends or the count changes.
    // Once the restore flag is cleared, each such rerun returns focus to the season tab.
    LaunchedEffect(series.key, selectedSeason, seasons, episodesBySeason.size, loading) {
        if (loading || seasons.isEmpty()) return@LaunchedEffect
        withFrameNanos { }
        withFrameNanos { }
        if (pendingEpisodeRestore && episodesBySeason.isNotEmpty()) {
            // episodesBySeason is known to be non-empty here, so lastIndex is a valid upper bound.
            val targetIndex = initialEpisodeIndex.coerceIn(0, episodesBySeason.lastIndex)
            // Cleared before focusing, so later season switches start at episode 0 and later
            // reruns focus the season tab instead of restoring again.
            pendingEpisodeRestore = false
            DpadNavigation.revealListItem(episodeListState, targetIndex)
            withFrameNanos { }
            // The requester is looked up with getOrNull, and runCatching keeps a requestFocus on a
            // requester with no attached node from throwing out of the effect.
            runCatching { episodeRequesters.getOrNull(targetIndex)?.requestFocus() }
        } else {
            runCatching {
                // Targets the selected season's tab, or the first tab when the selected season is
                // absent.
                val requester = seasonRequesters[selectedSeason] ?: seasonRequesters[seasons.first()]
                requester?.requestFocus()
            }
        }
    }

    // Cancelling onExit keeps directional focus moves from leaving this group, so D-pad focus
    // stays inside the overlay.
    Box(
        Modifier
            .fillMaxSize()
            .focusProperties { onExit = { cancelFocusChange() } }
            .focusGroup()
            .background(Color(0xFF02050E))
    ) {
        // The backdrop is drawn only when its URL is non-blank. The gradient over it is most
        // opaque on the left, behind the poster and text, and lightens toward the right.
        if (backdrop.isNotBlank()) {
            AsyncImage(backdrop, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xFC02050E),
                        Color(0xE802050E),
                        Color(0xB802050E),
                        Color(0x9602050E)
                    )
                )
            )
        )
        // Sizes scale with the available space and are clamped. For example, at 960dp wide:
        // padding 28.8dp, poster column 211.2dp, image 181.2 by 244.6dp, favorite 156.3dp, back
        // 120.4dp, gap 21.1dp. Below 560dp of height the layout is compact, with 3 info lines and
        // 72dp episode rows.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val horizontalPadding = (maxWidth * 0.030f).coerceIn(22.dp, 40.dp)
            val verticalPadding = (maxHeight * 0.035f).coerceIn(18.dp, 30.dp)
            val posterWidth = (maxWidth * 0.220f).coerceIn(190.dp, 250.dp)
            val posterImageWidth = (posterWidth - 30.dp).coerceIn(160.dp, 205.dp)
            val posterImageHeight = (posterImageWidth * 1.35f).coerceIn(216.dp, 277.dp)
            val favoriteWidth = (posterWidth * 0.74f).coerceIn(150.dp, 180.dp)
            val closeWidth = (posterWidth * 0.57f).coerceIn(118.dp, 140.dp)
            val columnGap = (maxWidth * 0.022f).coerceIn(18.dp, 28.dp)
            val compact = maxHeight < 560.dp
            val infoMaxLines = if (compact) 3 else 4
            val episodeHeight = if (compact) 72.dp else 80.dp

            Row(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = horizontalPadding, vertical = verticalPadding),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    Modifier.width(posterWidth).fillMaxHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    AsyncImage(
                        poster,
                        title,
                        Modifier.width(posterImageWidth).height(posterImageHeight),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.height(14.dp))
                    // Favorite button: left is cancelled, up goes to the top navigation or is
                    // cancelled, down goes to the back button, and right goes to the selected
                    // season tab. The explicit down and right handlers request focus directly and
                    // report false if that request throws. They are remembered per requester so
                    // the lambdas stay stable across recompositions.
                    TvFocusableBox(
                        onClick = onToggleFavorite,
                        modifier = Modifier.width(favoriteWidth).height(46.dp),
                        radius = 9.dp,
                        focusRequester = favoriteRequester,
                        focusLeft = FocusRequester.Cancel,
                        focusRight = selectedSeasonRequester,
                        focusUp = topNavRequester ?: FocusRequester.Cancel,
                        focusDown = closeRequester,
                        onDpadDown = remember(closeRequester) {
                            { runCatching { closeRequester.requestFocus(); true }.getOrDefault(false) }
                        },
                        onDpadRight = remember(selectedSeasonRequester) {
                            {
                                // With no seasons there is no requester, so the move is reported
                                // as unhandled.
                                selectedSeasonRequester?.let { requester ->
                                    runCatching { requester.requestFocus(); true }.getOrDefault(false)
                                } ?: false
                            }
                        }
                    ) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            UltraText(if (favorite) "★ FAVORITO" else "☆ FAVORITO", fontSize = 10, bold = true)
                        }
                    }
                    Spacer(Modifier.height(9.dp))
                    // The back button mirrors the favorite button. Up returns to favorite, and
                    // down and left are cancelled.
                    TvFocusableBox(
                        onClick = onClose,
                        modifier = Modifier.width(closeWidth).height(44.dp),
                        radius = 9.dp,
                        focusRequester = closeRequester,
                        focusLeft = FocusRequester.Cancel,
                        focusRight = selectedSeasonRequester,
                        focusUp = favoriteRequester,
                        focusDown = FocusRequester.Cancel,
                        onDpadUp = remember(favoriteRequester) {
                            { runCatching { favoriteRequester.requestFocus(); true }.getOrDefault(false) }
                        },
                        onDpadRight = remember(selectedSeasonRequester) {
                            {
                                // Same null-season handling as the favorite button's right move.
                                selectedSeasonRequester?.let { requester ->
                                    runCatching { requester.requestFocus(); true }.getOrDefault(false)
                                } ?: false
                            }
                        }
                    ) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            UltraText("VOLTAR", fontSize = 10, bold = true)
                        }
                    }
                }

                Spacer(Modifier.width(columnGap))

                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(Color(0x7211141C))
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                UltraText(title, fontSize = 22, bold = true, maxLines = 1)
                                if (metaText.isNotBlank()) {
                                    Spacer(Modifier.height(3.dp))
                                    UltraText(
                                        metaText,
                                        fontSize = 10,
                                        color = UltraColors.muted,
                                        maxLines = 1
                                    )
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            ImdbRatingBadge(rating)
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1.35f)) {
                                UltraText("Sinopse", fontSize = 11, bold = true)
                                Spacer(Modifier.height(3.dp))
                                // A blank plot shows a loading message while loading and a "not
                                // provided" message afterwards.
                                UltraText(
                                    plot.ifBlank {
                                        if (loading) "Carregando informações da série..."
                                        else "Sinopse não informada pelo provedor."
                                    },
                                    fontSize = 9,
                                    color = Color(0xFFE4E8F1),
                                    maxLines = infoMaxLines
                                )
                            }
                            Spacer(Modifier.width(18.dp))
                            Column(Modifier.weight(1f)) {
                                UltraText("Elenco", fontSize = 11, bold = true)
                                Spacer(Modifier.height(3.dp))
                                UltraText(
                                    cast.ifBlank {
                                        if (loading) "Carregando elenco..."
                                        else "Elenco não informado."
                                    },
                                    fontSize = 9,
                                    color = UltraColors.muted,
                                    maxLines = infoMaxLines
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    UltraText("TEMPORADAS E EPISÓDIOS", fontSize = 12, color = UltraColors.muted, bold = true)
                    Spacer(Modifier.height(8.dp))

                    // The loading and error messages replace the lists only while episodes is
                    // empty. With episodes present, both lists show even during loading or with an
                    // error. With no episodes, no loading and no error, both lists render empty.
                    when {
                        loading && episodes.isEmpty() -> Box(
                            Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            UltraText("Carregando episódios...", fontSize = 15)
                        }

                        error.isNotBlank() && episodes.isEmpty() -> Box(
                            Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            UltraText(error, fontSize = 14, color = UltraColors.red)
                        }

                        else -> {
                            LazyRow(
                                Modifier.fillMaxWidth().height(58.dp),
                                state = seasonListState
                            ) {
                                // Tabs are keyed by season number, which is distinct, so indexOf
                                // gives this tab's position for moveSeason. A tab is bold when it
                                // is selected or focused.
                                items(seasons, key = { it }) { season ->
                                    val index = seasons.indexOf(season)
                                    val selected = season == selectedSeason
                                    TvFocusableBox(
                                        onClick = { onSeason(season) },
                                        modifier = Modifier.padding(end = 8.dp).fillMaxHeight(),
                                        radius = 9.dp,
                                        focusRequester = seasonRequesters.getValue(season),
                                        focusUp = topNavRequester ?: FocusRequester.Cancel,
                                        focusDown = firstEpisodeRequester ?: FocusRequester.Cancel,
                                        onDpadLeft = { moveSeason(index, -1) },
                                        onDpadRight = { moveSeason(index, 1) }
                                    ) { focused ->
                                        Box(
                                            Modifier.fillMaxHeight().padding(horizontal = 16.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            UltraText("Temporada $season", fontSize = 11, bold = selected || focused, maxLines = 1)
                                        }
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            LazyColumn(
                                Modifier.fillMaxSize(),
                                state = episodeListState
                            ) {
                                // The item key combines series, season, episode number and id.
                                // Saved progress is looked up by ep.key, and a click passes its
                                // position or 0 when nothing is saved.
                                itemsIndexed(
                                    episodesBySeason,
                                    key = { _, ep -> "${ep.seriesId}:${ep.seasonNumber}:${ep.episodeNumber}:${ep.id}" }
                                ) { index, ep ->
                                    val savedProgress = progress[ep.key]
                                    TvFocusableBox(
                                        onClick = { onEpisode(ep, savedProgress?.positionMs ?: 0L) },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(episodeHeight)
                                            .padding(vertical = 3.dp),
                                        radius = 9.dp,
                                        focusRequester = episodeRequesters[index],
                                        focusLeft = favoriteRequester,
                                        focusRight = FocusRequester.Cancel,
                                        onDpadUp = { moveEpisode(index, -1) },
                                        onDpadDown = { moveEpisode(index, 1) }
                                    ) { focused ->
                                        LaunchedEffect(focused) {
                                            if (focused) onEpisodeFocused(index)
                                        }
                                        Row(
                                            Modifier.fillMaxSize().padding(horizontal = 12.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            UltraText("${ep.episodeNumber}", modifier = Modifier.width(34.dp), maxLines = 1)
                                            Column(Modifier.weight(1f)) {
                                                UltraText(ep.title, fontSize = 12, bold = true, maxLines = 2)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
