/*
 * Toggles one plan for one access in a shared map of access id to plan id. Picking the plan that
 * is already chosen clears the entry, and any other pick replaces it.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.network.AccountAccessDto
import br.com.torrevia.iptv.core.network.PlanDto

internal class PlanSelectionToggle(
    private val access: AccountAccessDto,
    private val plan: PlanDto,
    private val selected: MutableState<Map<Int, Int>>,
) : () -> Unit {
    override fun invoke() {
        // Assigning a new map rather than mutating it makes the state write visible to readers.
        selected.value = if (selected.value[access.id] == plan.id) {
            selected.value - access.id
        } else {
            selected.value + (access.id to plan.id)
        }
    }
}
