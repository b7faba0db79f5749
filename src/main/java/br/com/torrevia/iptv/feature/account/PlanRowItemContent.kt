/*
 * Draws one plan as a lazy-list row. Checkout needs both paymentsEnabled and billingReady. The row
 * is selected when its id matches currentPlanId, and any nonzero busyPlanId marks every row busy.
 * The click action is remembered per onChoose and plan, so it is rebuilt only when one of them
 * changes.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import br.com.torrevia.iptv.core.network.PlanDto
import br.com.torrevia.iptv.core.network.PlansResponse

private class PlanRowItemContent(
    private val items: List<PlanDto>,
    private val plans: PlansResponse,
    private val busyPlanId: Int,
    private val onChoose: (List<Pair<Int, PlanDto>>) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val plan = items[index]
        val paymentsReady = plans.paymentsEnabled && plans.billingReady
        PlanRow(
            plan = plan,
            canCheckout = paymentsReady,
            selected = plans.currentPlanId == plan.id,
            busy = busyPlanId != 0,
            onChoose = remember(onChoose, plan) { PlanChooseAction(onChoose, plan) },
        )
    }
}
