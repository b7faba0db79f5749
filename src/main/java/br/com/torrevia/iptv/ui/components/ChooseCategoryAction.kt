/*
 * Wraps one category choice as a no-argument callback, so each category row can keep its own
 * action instance that forwards to chooseCategory.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.feature.live.chooseCategory

/**
 * Binds one category to chooseCategory, which takes the category last.
 */
internal class ChooseCategoryAction(
    private val category: CategoryEntity,
    private val adultAccessManager: AdultAccessManager,
    private val pendingAdultCategory: MutableState<CategoryEntity?>,
    private val selectedCategory: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The shared selection and pending-adult holders are passed through unchanged, and any
        // state change happens inside chooseCategory.
        chooseCategory(adultAccessManager, selectedCategory, pendingAdultCategory, category)
    }
}
