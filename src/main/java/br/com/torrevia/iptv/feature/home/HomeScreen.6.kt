package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import br.com.torrevia.iptv.core.assets.rememberPortalAssetModel
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import coil.compose.AsyncImage
import kotlin.collections.listOf

/**
 * Reports hasFocus, which is also true while a descendant holds focus, not only the node itself.
 */
private fun heroShowcaseFocusListener(
    onFocusChanged: (Boolean) -> Unit,
): (FocusState) -> Unit = { state -> onFocusChanged(state.hasFocus) }

/**
 * Height follows the width at 16:9, so a 160dp card is 90dp tall.
 */
@Composable
private fun HomeFeaturedPosterCard(
    item: CatalogItemEntity,
    cardWidth: Dp,
    requester: FocusRequester? = null,
    focusLeft: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusDown: FocusRequester? = null,
    onDpadUp: (() -> Boolean)? = null,
    onDpadDown: (() -> Boolean)? = null,
    onClick: () -> Unit,
) {
    TvFocusableBox(
        onClick = onClick,
        modifier = Modifier
            .width(cardWidth)
            .aspectRatio(16f / 9f),
        focusScale = 1.03f,
        cornerRadius = hd(5f),
        focusedBorderColor = Color.White,
        borderColor = Color(0x552A2A32),
        backgroundColor = Color.Transparent,
        focusRequester = requester,
        leftFocusRequester = focusLeft,
        rightFocusRequester = focusRight,
        upFocusRequester = focusUp,
        downFocusRequester = focusDown,
        onUp = onDpadUp,
        onDown = onDpadDown,
        clipContent = true,
    ) { focused ->
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF111923))) {
            // When there is no backdrop, the poster URL is used, and the blurred layer and the
            // foreground load that same model.
            val modelSource = rememberPortalAssetModel(item.backdrop.ifBlank { item.poster })
            // Without a backdrop the poster is shown blurred and dimmed behind itself
            if (item.backdrop.isBlank()) {
                AsyncImage(
                    model = modelSource,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(hd(18f)),
                    contentScale = ContentScale.Crop,
                )
                Box(modifier = Modifier.fillMaxSize().background(Color(0x88000000)))
            }
            AsyncImage(
                model = modelSource,
                contentDescription = item.title,
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x33111923)),
                contentScale = if (item.type == "platform" || item.backdrop.isBlank()) {
                    ContentScale.Fit
                } else {
                    ContentScale.Crop
                },
            )
            // Drawn after the image so it sits on top. The gradient darkens only the bottom, where
            // the title goes, and the title is shown only when the poster fallback is in use.
            if (item.backdrop.isBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(Color.Transparent, Color(0xDD080B12)),
                            ),
                        ),
                )
                // Capped at two lines so a long title stays within the bottom of the card.
                UltraText(
                    text = item.title,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(hd(9f)),
                    fontSize = hi(12),
                    bold = true,
                    maxLines = 2,
                )
            }
        }
    }
}
