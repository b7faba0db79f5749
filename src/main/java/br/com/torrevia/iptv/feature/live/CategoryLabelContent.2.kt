/*
 * Draws the text of one category row. The prefix comes from the adult flag, the unlock state and
 * the category id. The colour and weight come from whether the row is selected or focused.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.ui.components.UltraText
import br.com.torrevia.iptv.ui.theme.UltraColors

/**
 * The label of one category row: 🔒 on a locked adult category, ♥ on favorites, and the selected
 * category in red.
 */
@Composable
internal fun BoxScope.CategoryItemBody(
    adult: Boolean,
    adultAccessManager: AdultAccessManager,
    category: CategoryEntity,
    selectedCategory: MutableState<String>,
    focused: Boolean,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.CenterStart,
    ) {
        val selected = selectedCategoryId(selectedCategory)
        // The lock check comes first, so it wins over the favorites mark. For example, if adult is
        // true and access is locked, the row shows the lock even when the id is the favorites id.
        val prefix = when {
            adult && !adultAccessManager.isUnlocked() -> "🔒 "
            category.id == "__live_favorites__" -> "♥ "
            else -> ""
        }
        // Text is bold when the row is focused or selected. A focused but unselected row is bold
        // in the normal text colour, while the selected row is red and bold whether focused or
        // not. The label is capped at one line.
        UltraText(
            text = prefix + category.name,
            size = 12,
            color = if (category.id == selected) UltraColors.Red else UltraColors.Text,
            bold = focused || category.id == selected,
            maxLines = 1,
        )
    }
}
