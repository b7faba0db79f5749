/*
 * Turns a per-row key function into an index lookup over the referral rows.
 */
package br.com.torrevia.iptv.feature.account

import br.com.torrevia.iptv.core.network.ReferralNetworkRowDto

internal class ReferralItemsKey(
    private val key: (Any) -> Any,
    private val items: List<ReferralNetworkRowDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
