/*
 * Click action that calls onChoose with a one-element list pairing 0 with this plan.
 */
package br.com.torrevia.iptv.feature.account

import br.com.torrevia.iptv.core.network.PlanDto

internal class PlanChooseAction(
    private val onChoose: (List<Pair<Int, PlanDto>>) -> Unit,
    private val plan: PlanDto,
) : () -> Unit {
    override fun invoke() {
        onChoose(listOf(0 to plan))
    }
}
