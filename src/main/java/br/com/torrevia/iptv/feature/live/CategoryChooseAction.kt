/*
 * Wraps one category and its shared state as a no-argument callback, so that selecting that
 * category runs chooseCategory with the adult access manager, the selected id holder and the
 * pending adult holder.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.parental.AdultAccessManager

class CategoryChooseAction(
    private val category: CategoryEntity,
    private val adultAccessManager: AdultAccessManager,
    private val selectedCategory: MutableState<String>,
    private val pendingAdultCategory: MutableState<CategoryEntity?>,
) : () -> Unit {
    /**
     * Every call passes the same state holders it was built with.
     */
    override fun invoke() {
        chooseCategory(
            adultAccess = adultAccessManager,
            selectedCategoryId = selectedCategory,
            pendingCategory = pendingAdultCategory,
            entity = category
        )
    }
}
