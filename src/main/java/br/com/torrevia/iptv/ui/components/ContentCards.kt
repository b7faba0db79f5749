/*
 * Builds the catalog card widgets for a remote-driven TV screen: a poster tile, an IMDb rating
 * badge and a one-line live channel row. Both cards hand their focus requesters, D-pad callbacks
 * and click handlers to TvFocusableBox. Its content lambda receives a focused flag, and each card
 * uses that flag to change what it draws. PosterCard embeds ImdbRatingBadge for movies and series,
 * and the badge draws nothing unless the rating string is a valid score. Images load
 * asynchronously through Coil from the item's poster field.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.ui.theme.UltraColors

import coil.compose.AsyncImage

import java.util.Locale

/**
 * Focus neighbours and D-pad callbacks are forwarded unchanged. With the default 160dp width and a
 * 2:3 frame, the poster area is 160 × 3/2 = 240dp tall.
 */
@Composable
fun PosterCard(
    item: CatalogItemEntity,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.width(160.dp),
    fitPoster: Boolean = false,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    onDpadLeft: (() -> Boolean)? = null,
    onDpadRight: (() -> Boolean)? = null,
    onFocused: (() -> Unit)? = null,
    bringIntoViewOnFocus: Boolean = true
) {
    TvFocusableBox(
        onClick = onClick,
        modifier = modifier,
        focusedScale = 1.0f,
        cornerRadius = 12.dp,
        focusRequester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
        onDpadLeft = onDpadLeft,
        onDpadRight = onDpadRight,
        onFocused = onFocused,
        bringIntoViewOnFocus = bringIntoViewOnFocus
    ) { focused ->
        Column {
            // The dark fill shows while the image loads, and beside the image when fitPoster
            // letterboxes it inside the 2:3 frame.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .background(Color(0xFF17171D))
            ) {
                // Crop fills the frame and cuts off overflow, while Fit keeps the whole image
                // visible.
                AsyncImage(
                    model = item.poster,
                    contentDescription = item.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(2f / 3f),
                    contentScale = if (fitPoster) ContentScale.Fit else ContentScale.Crop
                )
                // The match is exact and case-sensitive, so any other type string, such as a live
                // channel's, gets no badge.
                if (item.type == "movie" || item.type == "series") {
                    ImdbRatingBadge(
                        rating = item.rating,
                        compact = true,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                    )
                }
                // The overlay and title appear only while focused. The gradient ends at 0xCC
                // alpha, about 80% black, so the white title stays readable over bright posters.
                if (focused) {
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
                    )
                    UltraText(
                        text = item.title,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(10.dp),
                        fontSize = 13,
                        bold = true,
                        maxLines = 2
                    )
                }
            }
        }
    }
}

/**
 * Accepts 0 to 9 with at most one decimal digit, or 10 and 10.0. It rejects "7.25", "10.5", "-1"
 * and blank input.
 */
private val IMDB_RATING_PATTERN = Regex("""^(10(\.0)?|[0-9](\.[0-9])?)$""")

/**
 * Draws nothing for an invalid rating, so callers can pass raw strings without checking them.
 */
@Composable
fun ImdbRatingBadge(
    rating: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // Trimming and swapping the comma let inputs like " 7,5 " become "7.5" before the pattern
    // check.
    val normalizedRating = rating.trim().replace(',', '.')
    if (!IMDB_RATING_PATTERN.matches(normalizedRating)) return

    // The pattern already guarantees a parseable number, so this return acts only as a guard.
    val numericRating = normalizedRating.toDoubleOrNull() ?: return
    // The pattern allows "0" and "0.0", and this check turns them into no badge.
    if (numericRating <= 0.0 || numericRating > 10.0) return

    // Locale.US keeps a dot separator whatever the device locale is, and one decimal is forced, so
    // "8" is shown as "8.0".
    val displayRating = String.format(Locale.US, "%.1f", numericRating)

    // The compact flag shrinks the paddings, the spacer and the font sizes for use on top of
    // poster art.
    Row(
        modifier = modifier
            .background(Color(0xE6000000), RoundedCornerShape(5.dp))
            .padding(horizontal = if (compact) 4.dp else 6.dp, vertical = if (compact) 3.dp else 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .background(Color(0xFFF5C518), RoundedCornerShape(3.dp))
                .padding(horizontal = if (compact) 4.dp else 5.dp, vertical = 1.dp),
            contentAlignment = Alignment.Center
        ) {
            UltraText(
                text = "IMDb",
                color = Color.Black,
                fontSize = if (compact) 8 else 10,
                bold = true,
                maxLines = 1
            )
        }
        Spacer(Modifier.width(if (compact) 4.dp else 6.dp))
        UltraText(
            text = displayRating,
            color = Color.White,
            fontSize = if (compact) 9 else 12,
            bold = true,
            maxLines = 1
        )
    }
}

@Composable
fun LiveChannelCard(
    item: CatalogItemEntity,
    epgText: String = "",
    epgLoading: Boolean = false,
    epgResolved: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onFocus: (() -> Unit)? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    favorite: Boolean = false,
    selected: Boolean = false,
    onLongClick: (() -> Unit)? = null
) {
    // Focus is shown with the red border. Selection also uses red, so focus and selection look
    // alike at the border.
    val highlight = UltraColors.red
    // The 66dp height is appended after the caller's modifier. bringIntoViewOnFocus is false, so
    // scrolling a focused row into view is left to the list that hosts it.
    TvFocusableBox(
        onClick = onClick,
        modifier = modifier.height(66.dp),
        focusedScale = 1.0f,
        cornerRadius = 10.dp,
        focusedBorderColor = highlight,
        borderColor = if (selected) UltraColors.red else Color(0xFF2F2F32),
        containerColor = if (selected) Color(0xFF251116) else UltraColors.surface,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        focusRequester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
        onFocused = onFocus,
        onLongClick = onLongClick,
        bringIntoViewOnFocus = false
    ) { focused ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(66.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(model = item.poster, contentDescription = item.title, modifier = Modifier.width(44.dp).height(44.dp), contentScale = ContentScale.Fit)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The title turns bold when the row is focused or selected, and red only when it
                // is selected.
                UltraText(text = item.title, fontSize = 14, bold = focused || selected, color = if (selected) UltraColors.red else UltraColors.text, maxLines = 1)
                // Real EPG text comes first, then the loading message, then the unavailable
                // message. For example, a blank text with both flags true shows "EPG
                // carregando...".
                val epgDisplayText = when {
                    epgText.isNotBlank() -> epgText
                    epgLoading -> "EPG carregando..."
                    epgResolved -> "EPG não disponível"
                    else -> ""
                }
                // When no case matches, the empty string skips the second line, so the title sits
                // alone in the row.
                if (epgDisplayText.isNotBlank()) {
                    UltraText(
                        epgDisplayText,
                        color = UltraColors.muted,
                        fontSize = 9,
                        maxLines = 1
                    )
                }
            }
            // The heart is appended only for favourites, and the spacer keeps it apart from the
            // weighted text column.
            if (favorite) {
                Spacer(Modifier.width(8.dp))
                UltraText("♥", color = UltraColors.red, bold = true, fontSize = 18)
            }
        }
    }
}
