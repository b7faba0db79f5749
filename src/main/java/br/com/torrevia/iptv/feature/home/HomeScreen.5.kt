package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import br.com.torrevia.iptv.core.assets.rememberPortalAssetModel
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage
import kotlin.ranges.coerceAtMost

// Draws the hero banner with its artwork, gradient, catalog-type pill, action buttons and position indicators.
@Composable
private fun HeroShowcase(
    hero: Banner?,
    index: Int,
    count: Int,
    onPlay: () -> Unit,
    onMoreInfo: () -> Unit,
    playRequester: FocusRequester,
    infoRequester: FocusRequester,
    topNavRequester: FocusRequester? = null,
    focusDownRequester: FocusRequester? = null,
    focusRightRequester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit,
    onDpadDown: () -> Boolean,
    modifier: Modifier = Modifier
) {
    // hasFocus is true while any child has focus, so moving between the two buttons keeps
    // reporting true.
    Box(
        modifier = modifier
            .onFocusChanged { onFocusChanged(it.hasFocus) }
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // The key is the constant Unit, so this group keeps the same identity whenever hero, index
        // or count change. It resets no state on its own.
        key(Unit) {
            Box(modifier = Modifier.fillMaxSize()) {
                // A null hero or imageUrl is passed as an empty string. The image is skipped
                // whenever the model comes back null.
                val imageModel = rememberPortalAssetModel(hero?.imageUrl ?: "")
                if (imageModel != null) {
                    AsyncImage(
                        model = imageModel,
                        contentDescription = hero?.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                // The three colour stops sit at 0, 0.5 and 1. The top half stays clear and only
                // the lower half darkens toward the buttons and dots.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color.Transparent,
                                    Color(0xDD000000)
                                )
                            )
                        )
                )

                val logoModel = rememberPortalAssetModel(hero?.logoUrl ?: "")
                if (logoModel != null) {
                    AsyncImage(
                        model = logoModel,
                        contentDescription = hero?.title,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = hd(32f), bottom = hd(20f))
                            .width(hd(180f))
                            .height(hd(120f)),
                        contentScale = ContentScale.Fit
                    )
                }

                // A pill appears only for "movie" or "series". A null hero or any other catalog
                // type shows none.
                hero?.let(::bannerCatalogType)?.takeIf { it == "movie" || it == "series" }?.let { type ->
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = hd(22f), top = hd(12f)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        PillLabel(
                            text = if (type == "series") "SÉRIE" else "FILME",
                            color = Color(0xCCAA0924)
                        )
                    }
                }

                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = hd(22f), bottom = hd(14f)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // Play passes FocusRequester.Cancel where the info button passes
                        // playRequester, and infoRequester where info passes focusRightRequester,
                        // so the two buttons point at each other. Cancel stops focus from moving
                        // in that direction.
                        ActionButton("Assistir agora", true, onPlay, playRequester, FocusRequester.Cancel, infoRequester, topNavRequester, focusDownRequester, onDpadDown, Modifier.width(hd(138f)))
                        Spacer(modifier = Modifier.width(hd(8f)))
                        ActionButton("Mais informações", false, onMoreInfo, infoRequester, playRequester, focusRightRequester, topNavRequester, focusDownRequester, onDpadDown, Modifier.width(hd(148f)))
                    }
                }

                // The dots are hidden when there is a single banner or none.
                if (count > 1) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = hd(20f), bottom = hd(16f)),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // At most 8 dots are drawn. An index of 8 or more lights none: with count
                        // 12 and index 10 there are 8 grey dots. The 999 corner radius far exceeds
                        // the 5 height, so each dot becomes a fully rounded pill.
                        repeat(count.coerceAtMost(8)) { dotIndex ->
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = hd(3f))
                                    .width(if (dotIndex == index) hd(22f) else hd(9f))
                                    .height(hd(5f))
                                    .clip(RoundedCornerShape(hd(999f)))
                                    .background(if (dotIndex == index) UltraColors.Red else Color(0x88FFFFFF))
                            )
                        }
                    }
                }
            }
        }
    }
}
