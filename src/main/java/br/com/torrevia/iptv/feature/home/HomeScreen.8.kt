package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import br.com.torrevia.iptv.core.assets.rememberPortalAssetModel
import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage

@Composable
private fun ContinueWatchingCardContent(
    entity: WatchProgressEntity,
    focused: Boolean,
    progressFraction: Float,
    repository: CatalogRepository,
    assetKey: String,
    cardHeight: Dp,
    cropToFill: Boolean
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight)
                .clip(RoundedCornerShape(hd(5f))),
            contentAlignment = Alignment.TopStart
        ) {
            val context = LocalContext.current
            // Keyed on the content and its update time, so both counters restart at zero when the
            // card shows another item or newer progress.
            var retryTick by remember(entity.contentKey, entity.updatedAt) { mutableIntStateOf(0) }
            var resumeRenderTick by remember(entity.contentKey, entity.updatedAt) { mutableIntStateOf(0) }
            // Retry loop: a load error sets retryTick one past the current frame tick, and this
            // effect waits 120 ms before bumping resumeRenderTick. The new tick rebuilds the model
            // and restarts the image.
            LaunchedEffect(retryTick) {
                // Skips the first composition, when no error has happened yet.
                if (retryTick <= 0) return@LaunchedEffect
                kotlinx.coroutines.delay(120L)
                resumeRenderTick += 1
            }
            // resumeRenderTick is passed to the repository and is part of the key, so each retry
            // asks for a fresh frame variant.
            val resumeFrameModel = remember(entity.contentKey, entity.updatedAt, resumeRenderTick) {
                repository.resumeFrameModel(context, entity, resumeRenderTick)
            }
            val posterModel = rememberPortalAssetModel(assetKey)

            // With Fit scaling the poster may not fill the card. A blurred, dimmed cropped copy
            // fills the empty bands behind it.
            if (!cropToFill) {
                AsyncImage(
                    model = posterModel,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(hd(18f)),
                    contentScale = ContentScale.Crop
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x88000000))
                )
            }

            // The poster is always drawn under the resume frame, so it shows while the frame loads
            // or after the frame is dropped.
            AsyncImage(
                model = posterModel,
                contentDescription = entity.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = if (cropToFill) ContentScale.Crop else ContentScale.Fit
            )

            // This allows three attempts. After the third error retryTick becomes 3, the frame is
            // hidden for good, and only the poster remains.
            if (resumeFrameModel != null && retryTick <= 2) {
                // Recreate the resume frame image whenever a new frame variant is requested
                key(resumeRenderTick) {
                    AsyncImage(
                        model = resumeFrameModel,
                        contentDescription = "Retomar ${entity.title}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        onError = { retryTick = resumeRenderTick + 1 }
                    )
                }
            }
            // Drawn after the images so the bottom edge is darkened behind the progress bar.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color(0x12000000),
                                Color(0x55000000)
                            )
                        )
                    )
            )

            // No track is drawn at zero or negative progress.
            if (progressFraction > 0f) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = hd(9f), vertical = hd(9f))
                        .fillMaxWidth()
                        .height(hd(7f))
                        .clip(RoundedCornerShape(hd(999f)))
                        .background(Color(0xD91A1D24)),
                    contentAlignment = Alignment.TopStart
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progressFraction)
                            .fillMaxHeight()
                            .background(UltraColors.Red)
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(hd(3f)))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(hd(29f))
                .padding(horizontal = hd(6f)),
            contentAlignment = Alignment.TopStart
        ) {
            UltraText(
                entity.seriesTitle.ifBlank { entity.title },
                modifier = if (focused) {
                    Modifier
                        .fillMaxWidth()
                        .basicMarquee(
                            iterations = Int.MAX_VALUE,
                            initialDelayMillis = 1000,
                            velocity = hd(22f)
                        )
                } else {
                    Modifier.fillMaxWidth()
                },
                fontSize = hi(11),
                bold = true,
                maxLines = if (focused) 1 else 2
            )
        }
        if (entity.contentType == "episode") {
            UltraText(
                "T${entity.seasonNumber} · E${entity.episodeNumber}",
                modifier = Modifier.padding(horizontal = hd(6f)),
                fontSize = hi(9),
                color = Color(0xDDFFFFFF),
                maxLines = 1
            )
        }
    }
}
