/*
 * Draws the app's top bar: a brand label, one focusable item per AppRoute in declaration order,
 * then the customer's name and expiry pushed to the right edge. Each item gets a TopNavKeyHandler
 * built from its left and right neighbours, their requesters from topNavRequesters, and this
 * RowScope. The handler is attached as a preview key handler. On every item, focusDown points at
 * the content requester of the selected route. Clicks go to onSelect, except on the ACCOUNT route,
 * which calls onAccountClick.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.ui.theme.UltraColors

/**
 * Top bar of the shell: one item per route, then the client's name, the expiry and the account
 * button. Left and right walk the items; down enters the current screen.
 */
@Composable
fun AppTopNav(
    selected: AppRoute,
    customerName: String,
    expiry: String,
    onSelect: (AppRoute) -> Unit,
    onAccountClick: () -> Unit,
    topNavRequesters: Map<AppRoute, FocusRequester>,
    contentRequesters: Map<AppRoute, FocusRequester>,
) {
    // The declaration order of entries sets both the left-to-right order and which items count as
    // neighbours.
    val routes = AppRoute.entries
    Row(
        Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 24.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UltraText("TORREVIA", fontSize = 18, bold = true)
        Spacer(Modifier.width(12.dp))
        routes.forEachIndexed { index, route ->
            val left = routes.getOrNull(index - 1)
            val right = routes.getOrNull(index + 1)
            // A neighbour's requester is null when there is no neighbour or the map lacks its
            // route.
            val onKey = TopNavKeyHandler(left, right, left?.let { topNavRequesters[it] }, right?.let { topNavRequesters[it] }, this)
            // onPreviewKeyEvent gets each key before the box's own handling. focusDown uses the
            // selected route's requester on every item, so pressing down from any item enters the
            // screen already shown, not the focused item's route.
            TvFocusableBox(
                onClick = { if (route == AppRoute.ACCOUNT) onAccountClick() else onSelect(route) },
                modifier = Modifier.fillMaxHeight().onPreviewKeyEvent(onKey),
                cornerRadius = 10.dp,
                containerColor = if (route == selected) Color(0xFF241017) else Color.Transparent,
                borderColor = Color.Transparent,
                requester = topNavRequesters[route],
                focusDown = contentRequesters[selected],
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) { focused ->
                Box(Modifier.fillMaxHeight(), contentAlignment = Alignment.Center) {
                    // The label is bold when the item is focused or selected, but only the
                    // selected route turns red.
                    UltraText(
                        route.label,
                        fontSize = 13,
                        bold = focused || route == selected,
                        color = if (route == selected) UltraColors.red else UltraColors.text,
                    )
                }
            }
        }
        // The weighted spacer takes all leftover width, pushing the name and expiry to the far
        // right.
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            UltraText(customerName, fontSize = 12, bold = true, maxLines = 1)
            // The expiry line is left out when blank. Both lines are cut to one line each.
            if (expiry.isNotBlank()) UltraText(expiry, fontSize = 10, color = UltraColors.muted, maxLines = 1)
        }
    }
}
