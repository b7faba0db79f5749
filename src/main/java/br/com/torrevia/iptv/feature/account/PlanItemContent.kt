/*
 * Renders one entry of a lazy plan list as an ApprovedPlanCard, with the card's click bound to an
 * action over the shared selected-plan state.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import br.com.torrevia.iptv.core.network.PlanDto

private class PlanItemContent(
    private val items: List<PlanDto>,
    private val compact: Boolean,
    private val busy: Boolean,
    private val planIdState: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val dto = items[index]
        // The action is remembered per busy flag, state object and plan, so it is rebuilt only
        // when one of them changes.
        val purchaseAction = remember(busy, planIdState, dto) {
            PlanSelectAction(
                busy = busy,
                plan = dto,
                planId = planIdState,
            )
        }
        ApprovedPlanCard(
            dto = dto,
            selected = planIdState.value == dto.id,
            compact = compact,
            onClick = purchaseAction,
        )
    }
}
