package br.com.torrevia.iptv.feature.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.ui.components.UltraText
import coil.compose.AsyncImage

@Composable
private fun BoxScope.EpisodePanelItemContent(ep: SeriesEpisodeEntity, scale: Float, selected: Boolean, focused: Boolean) {
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically){
        // Thumbnail is 106 by 60 at scale 1 and cropped to fill that box, so posters of any aspect
        // ratio keep the same row height.
        AsyncImage(model = ep.poster, contentDescription=null, modifier = Modifier.width((106f*scale).dp).height((60f*scale).dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
        Spacer(Modifier.width((12f*scale).dp))
        // Blank titles fall back to the episode number. The font is floored at 12 px: at scale
        // 0.8, 14 × 0.8 = 11.2 truncates to 11, so 12 is used.
        UltraText(ep.title.ifBlank{"Episódio ${ep.episodeNumber}"}, fontSizePx = (14f*scale).toInt().coerceAtLeast(12), selected = selected, maxLines = 2)
    }
}
