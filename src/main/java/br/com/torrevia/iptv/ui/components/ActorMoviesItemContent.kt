/*
 * Renders one filmography grid cell as a column: the poster card for the item at the given index,
 * a 5 dp gap, then the title in bold size-11 text limited to two lines. Clicking the poster hands
 * that item to onMovie.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.database.CatalogItemEntity

/** Content for one movie/series cell in [ActorMoviesOverlay]. */
class ActorMoviesItemContent(
    private val items: List<CatalogItemEntity>,
    private val onMovie: (CatalogItemEntity) -> Unit,
    private val first: FocusRequester,
    private val back: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be inside items, or the lookup throws.
        val m = items[index]
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PosterCard(
                item = m,
                onClick = { onMovie(m) },
                modifier = Modifier.fillMaxWidth(),
                requester = if (index == 0) first else null,
                focusLeft = if (index == 0) back else null,
            )
            Spacer(Modifier.height(5.dp))
            UltraText(
                m.title,
                size = 11,
                bold = true,
                maxLines = 2,
            )
        }
    }
}
