/*
 * Draws one category row's text in a full-size box, centred vertically at the start edge. The
 * style comes from the selected category id and from the focus flag passed in on each call.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.ui.theme.UltraColors

internal class FocusableCategoryLabel(
    private val adult: Boolean,
    private val adultAccessManager: AdultAccessManager,
    private val category: CategoryEntity,
    private val selectedCategory: MutableState<String>,
) : @Composable (BoxScope, Boolean) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope, focused: Boolean) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The lock mark appears only for an adult category while adultAccessManager reports it
            // locked.
            val prefix = if (adult && !adultAccessManager.isUnlocked()) "🔒 " else ""
            // A selected row is red and bold whether or not it has focus. A focused row that is
            // not selected is bold in the normal text colour, and any other row is plain.
            UltraText(
                prefix + category.name,
                fontSize = 12,
                color = if (category.id == selectedCategory.value) UltraColors.red else UltraColors.text,
                bold = focused || category.id == selectedCategory.value,
                maxLines = 1,
            )
        }
    }
}
