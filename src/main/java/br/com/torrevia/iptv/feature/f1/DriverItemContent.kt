/*
 * Draws one driver of a lazy list as a focusable TV box. The box has a white focus border, 9 dp
 * padding and a click that does nothing, and it wraps the row built by DriverRow.
 */
package br.com.torrevia.iptv.feature.f1

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.data.f1.F1Driver
import br.com.torrevia.iptv.ui.components.TvFocusableBox

internal class DriverItemContent(
    private val items: List<F1Driver>,
    private val first: FocusRequester?,
    private val rootUp: FocusRequester?,
) {
    @Composable
    fun LazyItemScope.Item(i: Int) {
        val driver = items[i]
        TvFocusableBox(
            onClick = {},
            modifier = Modifier.fillMaxWidth(),
            focusedBorderColor = Color.White,
            containerColor = panel,
            contentPadding = PaddingValues(9.dp),
            focusRequester = if (i == 0) first else null,
            focusUp = if (i == 0) rootUp else null,
            enabled = true,
        ) {
            DriverRow(driver)
        }
    }
}
