/*
 * Draws one tile of a continue-watching row from a WatchProgressEntity. It turns the saved
 * position and duration into a clamped progress fraction and sizes the tile as 16:9 of the given
 * card height, plus an extra strip for the labels. Focus, click and D-pad handling are handed to
 * TvFocusableBox, while the content is a column: an image area with an optional progress bar laid
 * over its bottom edge, then the title and a remaining-time line.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import coil.compose.AsyncImage
import kotlin.ranges.coerceIn

// Card de "continuar assistindo": imagem, barra de progresso e título, com navegação por foco.
@Composable
private fun ContinueWatchingCard(
    entity: WatchProgressEntity,
    posterUrl: String,
    horizontalCover: Boolean,
    catalog: CatalogRepository,
    cardHeight: Dp,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadRight: (() -> Boolean)? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    onFocused: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Sem duração conhecida mas já iniciado: mostra uma fração fixa.
    val progress = if (entity.durationMs > 0L) {
        (entity.positionMs.toFloat() / entity.durationMs.toFloat()).coerceIn(0f, 1f)
    } else if (entity.positionMs > 0L) 0.08f else 0f
    // Com progresso, a barra tem uma largura mínima visível.
    val barFraction = if (progress > 0f) progress.coerceIn(0.06f, 1f) else 0f
    // Largura de 16:9 à altura do card.
    val width = cardHeight * (16f / 9f)
    // The focus requesters, neighbours and D-pad callbacks are passed through unchanged, so the
    // caller's row wiring decides where focus moves. The outer height adds 45.dp.hd() beneath the
    // 16:9 image height for the text labels.
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier
            .width(width)
            .height(cardHeight + 45.dp.hd()),
        focusedScale = 1.035f,
        cornerRadius = 5.dp.hd(),
        contentColor = Color.White,
        focusedBorder = Color(0x552A2A32),
        focusedBackground = Color.Transparent,
        requester = requester,
        focusLeft = focusLeft,
        focusRight = focusRight,
        focusUp = focusUp,
        focusDown = focusDown,
        onDpadRight = onDpadRight,
        onDpadUp = onDpadUp,
        onDpadDown = onDpadDown,
        onFocused = onFocused,
        expandDown = true,
    ) {
        // Inside the column, the weighted image box is measured after the label column, so the
        // image gets whatever height is left once the two text lines are placed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(TvElevated)
        ) {
            // This box is also the positioning parent for the progress bar, which is aligned to
            // its bottom edge over the image.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
            ) {
                // The caller picks the image path: a horizontal cover is fitted to the card width
                // and anchored at the top; otherwise the poster goes through
                // CroplessSmartPosterImage.
                if (horizontalCover) {
                    // Imagem horizontal: ajusta à largura do card.
                    AsyncImage(
                        model = posterUrl,
                        contentDescription = entity.name,
                        contentScale = ContentScale.FillWidth,
                        alignment = Alignment.TopCenter,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // Sem imagem horizontal: o poster é encaixado no tamanho medido do card.
                    val density = LocalDensity.current
                    // The size starts at Size.Zero, so the first composition passes 1.dp for both
                    // sides because of coerceAtLeast. Once onSizeChanged reports the real pixel
                    // size, the state changes and the image recomposes with the measured dp
                    // values.
                    var boxPx by remember { mutableStateOf(Size.Zero) }
                    // The measured pixel size is converted to dp with the current density. For
                    // example, 480×270 px at density 2 becomes 240×135 dp.
                    CroplessSmartPosterImage(
                        model = posterUrl,
                        title = entity.name,
                        catalog = catalog,
                        cardWidthDp = with(density) { boxPx.width.toDp().coerceAtLeast(1.dp) },
                        cardHeightDp = with(density) { boxPx.height.toDp().coerceAtLeast(1.dp) },
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxSize()
                            .onSizeChanged { boxPx = Size(it.width.toFloat(), it.height.toFloat()) },
                    )
                }
                // Linha de progresso na área da imagem (acima dos labels): trilho translúcido +
                // preenchimento na cor primária.
                if (barFraction > 0f) {
                    // The bar is drawn only when barFraction is positive, so an entity with
                    // position 0 shows no track at all.
                    BoxWithConstraints(modifier = Modifier.align(Alignment.BottomCenter)) {
                        // The translucent track spans the full width of the image area.
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 0.dp)
                                .height(4.dp.hd())
                                .fillMaxWidth()
                                .background(Color.White.copy(alpha = 0.45f))
                        ) {
                            // The fill takes barFraction of the track width. With a position of 30
                            // min out of 60 min, progress is 0.5 and the fill covers half the
                            // track. With 1% watched, progress is 0.01, which is raised to 0.06 so
                            // a thin fill stays visible.
                            Box(
                                modifier = Modifier
                                    .height(4.dp.hd())
                                    .fillMaxWidth(barFraction)
                                    .background(TvPrimary)
                            )
                        }
                    }
                }

            }
            // The label strip has a fixed padding and sits below the image area inside the extra
            // height added to the card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp.hd())
                    .padding(top = 4.dp.hd(), bottom = 6.dp.hd())
            ) {
                // The title is limited to one line and ends with an ellipsis so long names cannot
                // push the second line out of the strip.
                Text(
                    text = entity.name,
                    color = TvTextPrimary,
                    fontSize = 14.sp.scaledSp(),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When remainingText gives null for this entity, the line falls back to the
                // literal "Assistir".
                Text(
                    text = remainingText(entity) ?: "Assistir",
                    color = TvTextSecondary,
                    fontSize = 12.sp.scaledSp(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
