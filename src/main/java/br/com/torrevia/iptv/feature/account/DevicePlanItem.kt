/*
 * Renders one plan card for a lazy list. The card shows as selected when the plan's id equals
 * planId's value, and clicking writes that id back.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import br.com.torrevia.iptv.core.network.PlanDto

class DevicePlanItem(
    private val items: List<PlanDto>,
    private val compact: Boolean,
    private val busy: Boolean,
    private val planId: MutableState<Int>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        val z = planId.value == dto.id
        // busy is fixed when the action is created, so it is a remember key: a change in busy
        // builds a fresh action.
        val function = remember<() -> Unit>(busy, planId, dto) {
            PlanSelectAction(
                busy,
                dto,
                planId
            )
        }
        ApprovedPlanCard(dto, z, compact, function)
    }
}
