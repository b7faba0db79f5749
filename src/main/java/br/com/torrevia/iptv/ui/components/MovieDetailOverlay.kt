/*
 * Renders a full-screen movie detail page driven by a TV remote. It shows a backdrop under a dark
 * gradient, a left column of action buttons, and a scrollable right column with the title,
 * metadata, rating, synopsis, cast cards and related posters. D-pad movement is wired by hand
 * through FocusRequesters kept per item, per cast id and per related key, so the buttons and the
 * content rows point at each other. Opening an actor's movies or the trailer sets a flag that
 * TvFocusRegion receives as false. When both are closed, the control that opened them is focused
 * again after two frames.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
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
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.CastMember
import br.com.torrevia.iptv.core.model.MovieDetails
import br.com.torrevia.iptv.core.model.releaseDatePtBr
import br.com.torrevia.iptv.core.model.validTrailerUrl
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

@Composable
fun MovieDetailOverlay(item: CatalogItemEntity, details: MovieDetails?, progress: WatchProgressEntity?, loading: Boolean, related: List<CatalogItemEntity> = emptyList(), favorite: Boolean = false, topNavRequester: FocusRequester? = null, contentEntryRequester: FocusRequester? = null, loadActorMovies: suspend (CastMember) -> List<CatalogItemEntity> = { emptyList() }, onTrailerVisibility: (Boolean) -> Unit = {}, onPlay: (Long) -> Unit, onToggleFavorite: () -> Unit = {}, onRelated: (CatalogItemEntity) -> Unit = {}, onClose: () -> Unit) {
    // Details win only when non-blank; a missing or blank detail title falls back to the catalog
    // item's title, and poster, year and rating follow the same pattern.
    val title = details?.title?.takeIf { it.isNotBlank() } ?: item.title
    val poster = details?.poster?.takeIf { it.isNotBlank() } ?: item.poster
    // Like the poster, the item's backdrop is used when details are missing or have a blank
    // backdrop.
    val backdrop = details?.backdrop?.takeIf { it.isNotBlank() } ?: item.backdrop
    // An empty plot is later swapped for a loading message or a not-provided message, depending on
    // loading.
    val plot = details?.plot.orEmpty()
    val castMembers = details?.castMembers.orEmpty()
    // The trailer button is shown, and linked into the button chain, only when this value is
    // non-blank.
    val trailerUrl = validTrailerUrl(details?.trailerUrl.orEmpty())
    val year = details?.year?.takeIf { it.isNotBlank() } ?: item.releaseYear
    // A blank formatted date becomes null, so it drops out of the metadata line below.
    val releaseDate = releaseDatePtBr(year).takeIf { it.isNotBlank() }
    val duration = details?.duration?.takeIf { it.isNotBlank() }
    val genre = details?.genre?.takeIf { it.isNotBlank() }
    // With no date, duration "120 min" and genre "Drama", meta is "120 min • Drama"; with all
    // three null it is empty and the line is hidden.
    val meta = listOfNotNull(releaseDate, duration, genre).joinToString(" • ")
    val rating = details?.rating?.takeIf { it.isNotBlank() } ?: item.rating
    // State is keyed on item.key, so opening a related item resets the actor and trailer overlays.
    var selectedActor by remember(item.key) { mutableStateOf<CastMember?>(null) }
    var trailerVisible by remember(item.key) { mutableStateOf(false) }
    // A caller-supplied requester is reused so outer code can move focus onto Play; otherwise a
    // local one is remembered.
    val playRequester = contentEntryRequester ?: remember(item.key) { FocusRequester() }
    val trailerRequester = remember(item.key) { FocusRequester() }
    val favoriteRequester = remember(item.key) { FocusRequester() }
    val backRequester = remember(item.key) { FocusRequester() }
    // The map is rebuilt whenever the id list changes; associate keeps one entry per id, so cast
    // members sharing an id share one requester.
    val castRequesters = remember(item.key, castMembers.map { it.id }) { castMembers.associate { member -> member.id to FocusRequester() } }
    val relatedRequesters = remember(item.key, related.map { it.key }) { related.associate { relatedItem -> relatedItem.key to FocusRequester() } }
    // Right or down from the buttons goes to the first cast card, else the first related poster;
    // with neither present, the move is cancelled.
    val contentEntry = castMembers.firstOrNull()?.let { castRequesters[it.id] } ?: related.firstOrNull()?.let { relatedRequesters[it.key] } ?: FocusRequester.Cancel
    // Records the last focused action button, so left from the first card of either row returns to
    // it.
    var focusedControl by remember(item.key) { mutableStateOf(playRequester) }
    var restoreFocus by remember(item.key) { mutableStateOf<FocusRequester?>(null) }
    val contentScroll = remember(item.key) { ScrollState(0) }
    val scope = rememberCoroutineScope()
    // Focusing any button scrolls the content back to the top and records that button as the
    // return target.
    val actionFocused: (FocusRequester) -> Unit = { requester ->
        focusedControl = requester
        scope.launch { contentScroll.animateScrollTo(0) }
    }
    val overlayVisible = selectedActor != null || trailerVisible
    // Fires when both overlays are gone. It waits two frames before requesting focus, and
    // runCatching drops failures from a requester that isn't attached. On first composition
    // restoreFocus is null, so nothing happens.
    LaunchedEffect(overlayVisible) { if (!overlayVisible) restoreFocus?.let { target -> withFrameNanos {}; withFrameNanos {}; runCatching { target.requestFocus() }; restoreFocus = null } }
    // Puts initial focus on Play two frames after each new item is shown.
    LaunchedEffect(item.key) { withFrameNanos {}; withFrameNanos {}; runCatching { playRequester.requestFocus() } }
    Box(Modifier.fillMaxSize().background(Color(0xFF02050E))) {
        if (backdrop.isNotBlank()) AsyncImage(model = backdrop, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Alpha falls from left to right, so the button and text side is darkest.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xFC02050E), Color(0xE802050E), Color(0xBA02050E)))))
        TvFocusRegion(!overlayVisible) {
        // Cancelling onExit keeps D-pad focus inside this group instead of letting it leave the
        // page.
        BoxWithConstraints(Modifier.fillMaxSize().focusProperties { onExit = { cancelFocusChange() } }.focusGroup()) {
            // For a 960×540 dp area: poster width 211.2dp (inside 165–230), poster height 320dp
            // clamped to 260, card width 100.8dp.
            val posterWidth = (maxWidth * 0.22f).coerceIn(165.dp, 230.dp); val posterHeight = (maxHeight - 220.dp).coerceIn(48.dp, 260.dp); val cardWidth = (maxWidth * 0.105f).coerceIn(85.dp, 125.dp)
            Row(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                Column(Modifier.width(posterWidth).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    AsyncImage(model = poster, contentDescription = title, modifier = Modifier.fillMaxWidth().height(posterHeight), contentScale = ContentScale.Fit)
                    // Resume applies only to unfinished progress past 10 s; otherwise 0 means
                    // start from the beginning. Example: positionMs 754000 gives "CONTINUAR
                    // 12:34".
                    val resume = progress?.takeIf { !it.completed && it.positionMs > 10_000 }?.positionMs ?: 0L
                    // Down from Play goes to the trailer button when one exists, else straight to
                    // Favorite.
                    MovieAction(if (resume > 0) "▶ CONTINUAR ${formatClock(resume)}" else "▶ ASSISTIR", playRequester, topNavRequester, if (trailerUrl.isNotBlank()) trailerRequester else favoriteRequester, contentEntry, UltraColors.red, onFocused = { actionFocused(playRequester) }) { onPlay(resume) }
                    if (trailerUrl.isNotBlank()) MovieAction("▷ ASSISTIR TRAILER", trailerRequester, playRequester, favoriteRequester, contentEntry, onFocused = { actionFocused(trailerRequester) }) { trailerVisible = true }
                    // Up mirrors Play's down link, so the vertical chain stays symmetric whether
                    // or not the trailer button exists.
                    MovieAction(if (favorite) "★ FAVORITO" else "☆ FAVORITO", favoriteRequester, if (trailerUrl.isNotBlank()) trailerRequester else playRequester, backRequester, contentEntry, onFocused = { actionFocused(favoriteRequester) }, onClick = onToggleFavorite)
                    // Back is the bottom button, and both down and right move into the content.
                    MovieAction("← VOLTAR", backRequester, favoriteRequester, down = contentEntry, right = contentEntry, onFocused = { actionFocused(backRequester) }, onClick = onClose)
                }
                Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(contentScroll), verticalArrangement = Arrangement.Top) {
                    Column(Modifier.fillMaxWidth().background(Color(0x7211141C)).padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { UltraText(title, maxLines = 2, bold = true, size = 22); if (meta.isNotBlank()) UltraText(meta, color = UltraColors.muted, maxLines = 2, size = 10) }; ImdbRatingBadge(rating) }
                    }; Spacer(Modifier.height(10.dp)); UltraText("Sinopse", bold = true, size = 12); Spacer(Modifier.height(4.dp)); UltraText(plot.ifBlank { if (loading) "Carregando informações..." else "Sinopse não informada pelo provedor." }, size = 11)
                    // The director line is shown only for a non-blank value.
                    details?.director?.takeIf { it.isNotBlank() }?.let { Spacer(Modifier.height(7.dp)); UltraText("Direção: $it", color = UltraColors.muted, size = 10) }
                    // The plain cast string is a fallback used only when no structured cast
                    // members exist.
                    if (castMembers.isEmpty()) details?.cast?.takeIf { it.isNotBlank() }?.let { UltraText("Elenco: $it", color = UltraColors.muted, size = 10) }
                    if (castMembers.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp)); UltraText("ELENCO", color = UltraColors.muted, bold = true, size = 12); Spacer(Modifier.height(6.dp))
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                            castMembers.forEachIndexed { index, member ->
                                val requester = castRequesters[member.id]
                                // Up always goes to Back, and right from the last card is
                                // cancelled. Down goes to the related poster at the same index,
                                // clamped to the last poster. With no related items, coerceAtMost
                                // gives -1, getOrNull returns null, and Back is used.
                                TvFocusableBox(onClick = { selectedActor = member }, Modifier.width(cardWidth).height(cardWidth * 1.62f), cornerRadius = 9.dp, borderColor = Color.White, focusRequester = requester, focusLeft = if (index == 0) focusedControl else castRequesters[castMembers[index - 1].id], focusRight = if (index == castMembers.lastIndex) FocusRequester.Cancel else castRequesters[castMembers[index + 1].id], focusUp = backRequester, focusDown = related.getOrNull(index.coerceAtMost(related.size - 1))?.let { relatedRequesters[it.key] } ?: backRequester) { focused ->
                                    val initials = member.name.split(' ').take(2).mapNotNull { it.firstOrNull() }.joinToString("")
                                    Column(Modifier.fillMaxSize()) {
                                        Box(Modifier.fillMaxWidth().weight(1f).background(Color(0xFF202835)), contentAlignment = Alignment.Center) {
                                            UltraText(initials, color = UltraColors.muted, size = 24)
                                            // The photo is drawn over the initials, so the
                                            // initials are visible when photoUrl is blank.
                                            if (member.photoUrl.isNotBlank()) AsyncImage(model = member.photoUrl, contentDescription = member.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                        }
                                        // The focused card swaps the character name for a prompt
                                        // that it opens the actor's movies.
                                        Column(Modifier.padding(5.dp)) { UltraText(member.name, maxLines = 2, bold = true, size = 10); UltraText(if (focused) "Ver filmes →" else member.character, color = if (focused) UltraColors.red else UltraColors.muted, maxLines = 1, size = 8) }
                                    }
                                }
                            }
                        }
                    }
                    if (related.isNotEmpty()) {
                        Spacer(Modifier.height(13.dp)); UltraText("MAIS COMO ESTE", color = UltraColors.muted, bold = true, size = 12); Spacer(Modifier.height(6.dp))
                        // Mirrors the cast row. Up goes to the cast card at the same index,
                        // clamped, or to Back when there is no cast. Down is cancelled because
                        // this is the bottom row.
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(9.dp)) { related.forEachIndexed { index, relatedItem -> val requester = relatedRequesters[relatedItem.key]; PosterCard(relatedItem, { onRelated(relatedItem) }, Modifier.width(cardWidth), true, requester = requester, focusLeft = if (index == 0) focusedControl else relatedRequesters[related[index - 1].key], focusRight = if (index == related.lastIndex) FocusRequester.Cancel else relatedRequesters[related[index + 1].key], focusUp = castMembers.getOrNull(index.coerceAtMost(castMembers.size - 1))?.let { castRequesters[it.id] } ?: backRequester, focusDown = FocusRequester.Cancel) } }
                    }
                    Spacer(Modifier.height(14.dp))
                }
            }
        }
        }
        // Picking a movie clears the actor without a restore target, since focus moves to the new
        // item. Closing sets restoreFocus before hiding the overlay, so the effect above finds it
        // when overlayVisible turns false.
        selectedActor?.let { actor ->
            ActorMoviesOverlay(
                person = actor,
                backdrop = backdrop,
                load = loadActorMovies,
                onMovie = { openedItem ->
                    selectedActor = null
                    onRelated(openedItem)
                },
                onClose = {
                    restoreFocus = castRequesters[actor.id]
                    selectedActor = null
                }
            )
        }
        // Closing the trailer sends focus back to the trailer button through the same restore
        // effect.
        if (trailerVisible) {
            TrailerOverlay(title = title, url = trailerUrl, onVisibility = onTrailerVisibility) {
                restoreFocus = trailerRequester
                trailerVisible = false
            }
        }
    }
}

/**
 * Left is always cancelled because the button column is the leftmost area; the label is centred on
 * one line.
 */
@Composable
private fun MovieAction(label: String, requester: FocusRequester?, up: FocusRequester?, down: FocusRequester?, right: FocusRequester?, background: Color = Color(0xB2181B24), onFocused: () -> Unit = {}, onClick: () -> Unit) = TvFocusableBox(onClick, Modifier.fillMaxWidth().height(38.dp), cornerRadius = 8.dp, borderColor = Color.White, containerColor = background, focusRequester = requester, focusLeft = FocusRequester.Cancel, focusRight = right, focusUp = up, focusDown = down, onFocused = onFocused) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { UltraText(label, bold = true, maxLines = 1, size = 10) } }
/**
 * Works in whole seconds and clamps negatives to 0. Example: 3725000 ms gives h=1, m=2, sec=5,
 * shown as "1:02:05"; under an hour it shows only minutes and seconds, such as "12:34"; -5000
 * gives "00:00".
 */
fun formatClock(ms: Long): String { val s = (ms / 1000).coerceAtLeast(0); val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60; return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec) }
