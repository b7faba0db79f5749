/*
 * Draws one category row's label as a single line of size-12 text, aligned to the start of a box
 * that fills the row.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

private class CategoryLabelContent(
    private val category: CategoryEntity,
    private val selected: Boolean
) : @Composable BoxScope.(Boolean) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope, focused: Boolean) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
            // Selection sets the color, red for the selected row and white otherwise, while bold
            // follows selection or focus, so a focused but unselected row stays white yet bold.
            UltraText(
                text = if (category.id == "__live_favorites__") {
                    "♥ " + category.name
                } else {
                    category.name
                },
                size = 12,
                color = if (selected) UltraColors.Red else Color.White,
                bold = selected || focused,
                maxLines = 1
            )
        }
    }
}
