/*
 * Click action that selects the captured plan by writing its id into planId. It does nothing if
 * busy was true when it was built.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState

import br.com.torrevia.iptv.core.network.PlanDto

internal class PlanSelectSecondAction(
    private val busy: Boolean,
    private val plan: PlanDto,
    private val planId: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (!busy) {
            planId.value = plan.id
        }
    }
}
