/*
 * Maps a list index to the content type of the plan at that index.
 */
package br.com.torrevia.iptv.feature.account

import br.com.torrevia.iptv.core.network.PlanDto

private class PlanItemType(
    private val contentType: (PlanDto) -> Any?,
    private val items: List<PlanDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
