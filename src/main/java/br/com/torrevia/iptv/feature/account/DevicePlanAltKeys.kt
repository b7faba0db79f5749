/*
 * Turns a per-plan key function into an index lookup over the captured plan list.
 */
package br.com.torrevia.iptv.feature.account

import br.com.torrevia.iptv.core.network.PlanDto

class DevicePlanAltKeys(
    private val key: (PlanDto) -> Any,
    private val items: List<PlanDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
