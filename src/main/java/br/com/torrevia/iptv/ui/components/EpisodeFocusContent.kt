/*
 * Draws one episode row: a cropped thumbnail on the left and, beside it, a column with the
 * numbered title, an optional short plot and an optional resume line. The episode and its resume
 * position are fixed when the instance is built, and each call to invoke draws them with the
 * current focus flag, which only changes whether the title is bold.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.SeriesEpisodeEntity
import br.com.torrevia.iptv.ui.theme.UltraColors

import coil.compose.AsyncImage

/**
 * Conteúdo de um episódio: thumb + título + sinopse +
 * "Continuar em MM:SS" quando há ponto de retomada.
 */
internal class EpisodeFocusContent(
    private val ep: SeriesEpisodeEntity,
    private val resume: Long,
) {
    @Composable
    operator fun invoke(scope: BoxScope, focused: Boolean) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 112×63 dp box is a 16:9 frame, and Crop fills it completely, cutting off any
            // part of the image that overflows.
            AsyncImage(
                model = ep.poster,
                contentDescription = ep.title,
                modifier =
                    Modifier.width(112.dp).height(63.dp),
                contentScale = ContentScale.Crop,
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the column all the width left after the image and the 12 dp spacer,
            // so long text is cut by maxLines instead of widening the row.
            Column(
                modifier =
                    Modifier
                        .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The episode number is padded to two digits, so 3 gives "E03  Title" while 12
                // stays "E12"; only the focused row shows the title in bold.
                UltraText(
                    text =
                        "E" +
                            ep.episodeNumber.toString().padStart(2, '0') +
                            "  " +
                            ep.title,
                    size = 12,
                    bold = focused,
                    maxLines = 1,
                )
                // The plot appears only if it has non-whitespace text, and it is capped at two
                // muted lines.
                if (!ep.plot.isBlank()) {
                    UltraText(
                        text = ep.plot,
                        size = 9,
                        color = UltraColors.muted,
                        maxLines = 2,
                    )
                }
                // The resume line appears only for a strictly positive position, so 0 or a
                // negative value means there is no resume point.
                if (resume > 0L) {
                    UltraText(
                        text = "Continuar em ${formatClock(resume)}",
                        size = 9,
                        color = UltraColors.red,
                        bold = true,
                    )
                }
            }
        }
    }
}
