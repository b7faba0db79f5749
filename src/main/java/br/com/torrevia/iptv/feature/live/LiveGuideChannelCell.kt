/*
 * Draws one row of the live guide channel list: a logo, the title, the current programme below it
 * and a heart for favourites. The EPG entry and favourite state are both looked up by the
 * channel's key, so the cell holds no state of its own.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

import coil.compose.AsyncImage

@Composable
private fun LiveGuideChannelCell(
    channel: CatalogItemEntity,
    epgByChannel: Map<String, EpgNow>,
    favoriteKeys: Set<String>,
    isCurrent: Boolean,
    focused: Boolean
) {
    val epg = epgByChannel[channel.key]
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(
            model = channel.poster,
            contentDescription = channel.title,
            modifier = Modifier.width(34.dp).height(34.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.width(9.dp))
        // Weight 1f gives the text column all width left over by the logo, so the heart stays at
        // the right edge.
        Column(Modifier.weight(1f)) {
            // The title turns bold when the channel is either the one playing or the one focused.
            UltraText(channel.title, fontSize = 12, color = Color.White, bold = isCurrent || focused, maxLines = 1)
            // Blank parts are dropped. A blank timeLabel with title "News" gives "News", and two
            // blank parts give an empty line.
            val epgText = epg?.let { listOf(it.timeLabel, it.title).filter(String::isNotBlank).joinToString("  ") }
            // A channel with no EPG entry for its key gets no second line.
            if (epgText != null) UltraText(epgText, fontSize = 9, color = Color(0xFFD4D7DE), maxLines = 1)
        }
        if (channel.key in favoriteKeys) {
            Spacer(Modifier.width(7.dp))
            UltraText("♥", fontSize = 17, color = UltraColors.Red, bold = true, maxLines = 1)
        }
    }
}
