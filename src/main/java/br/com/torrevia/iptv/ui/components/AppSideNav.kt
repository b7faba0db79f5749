/*
 * Draws a fixed-width dark side column for TV: a title block, then one focusable row for each
 * AppRoute entry, in declaration order. The caller owns selection. `selected` only sets the
 * highlight background, red label and bold text, and a click only reports its route through
 * onSelect, so the highlight moves only when the caller passes a new `selected`.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.ui.theme.UltraColors

@Composable
fun AppSideNav(
    selected: AppRoute,
    onSelect: (AppRoute) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after background, so the dark colour also fills the 16dp inset around the
    // content.
    Column(
        modifier = modifier
            .width(190.dp)
            .fillMaxHeight()
            .background(Color(0xFF0B0B0E))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        UltraText("TORREVIA", fontSize = 21, bold = true)
        UltraText("IPTV", color = UltraColors.Red, fontSize = 11, bold = true)
        Spacer(Modifier.height(28.dp))

        // Rows come straight from AppRoute.entries, so a new enum constant adds a nav row with no
        // change here.
        AppRoute.entries.forEach { route ->
            TvFocusableBox(
                onClick = { onSelect(route) },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                focusedScale = 1.02f,
                cornerRadius = 10.dp,
                containerColor = if (selected == route) Color(0xFF241017) else Color.Transparent,
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) { focused ->
                Box(Modifier.fillMaxWidth().fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                    // Bold follows focus or selection, but colour follows selection only, so a
                    // focused row that is not selected is bold in the normal text colour.
                    UltraText(
                        text = route.label,
                        bold = focused || selected == route,
                        fontSize = 14,
                        color = if (selected == route) UltraColors.Red else UltraColors.Text,
                    )
                }
            }
            // This 4dp gap also follows the last row, leaving extra space at the bottom.
            Spacer(Modifier.height(4.dp))
        }
    }
}
