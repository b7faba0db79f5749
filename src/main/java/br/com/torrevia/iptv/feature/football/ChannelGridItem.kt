/*
 * Draws one tile in a lazy grid of a football match's channel options: an instance is built once
 * with the option list and callbacks, then invoked for each grid index. The tile is a
 * TvFocusableBox that calls onPlay with that option on click and passes its focused flag to the
 * content, which recolors the placeholder and the title. A non-blank poster URL is loaded through
 * Coil; otherwise a "TV" label fills the logo box.
 */
package br.com.torrevia.iptv.feature.football

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.data.football.FootballChannelOption
import br.com.torrevia.iptv.data.football.FootballMatchUi
import br.com.torrevia.iptv.ui.components.TvFocusableBox
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

import coil.compose.AsyncImage
import coil.request.ImageRequest

class ChannelGridItem(
    private val items: List<FootballChannelOption>,
    private val match: FootballMatchUi,
    private val firstChannelRequester: FocusRequester?,
    private val onPlay: (FootballChannelOption) -> Unit,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws before anything is drawn.
        val channel = items[index]
        // Only the match's first channel receives the initial focus requester.
        val isFirstChannel = match.channels.indexOfFirst { it.channel.key == channel.channel.key } == 0
        TvFocusableBox(
            onClick = { onPlay(channel) },
            modifier = Modifier
                .fillMaxWidth()
                .height(112.dp),
            focusedScale = 1.035f,
            cornerRadius = 13.dp,
            focusedBorderColor = UltraColors.red,
            containerColor = Color(0xFF191920),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 7.dp),
            focusRequester = if (isFirstChannel) firstChannelRequester else null,
            enabled = true
        ) { focused ->
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The logo box has a fixed 66dp size, and the clip comes before the background so
                // both the dark fill and the poster follow the 10dp rounded corners.
                Box(
                    modifier = Modifier
                        .size(66.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF0D0D12)),
                    contentAlignment = Alignment.Center
                ) {
                    // An empty or whitespace-only poster string takes the text placeholder instead
                    // of starting an image request.
                    if (channel.channel.poster.isNotBlank()) {
                        // Fit scales the whole poster inside the 5dp inset without cropping, and
                        // crossfade blends it in once it has loaded.
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(channel.channel.poster)
                                .crossfade(true)
                                .build(),
                            contentDescription = channel.channel.title,
                            modifier = Modifier.fillMaxSize().padding(5.dp),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        UltraText("TV", fontSize = 14, color = if (focused) UltraColors.red else UltraColors.muted, bold = true)
                    }
                }
                Spacer(Modifier.height(5.dp))
                // The title is capped at two lines at size 8 to fit under the logo inside the
                // fixed 112dp tile.
                UltraText(channel.channel.title, fontSize = 8, color = if (focused) Color.White else Color(0xFFE7E7EB), bold = true, maxLines = 2)
            }
        }
    }
}
