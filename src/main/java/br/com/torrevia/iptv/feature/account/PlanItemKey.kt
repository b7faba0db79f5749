/*
 * Maps a list index to the key function's result for the plan there.
 */
package br.com.torrevia.iptv.feature.account

import br.com.torrevia.iptv.core.network.PlanDto

private class PlanItemKey(
    private val key: (PlanDto) -> Any,
    private val items: List<PlanDto>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
