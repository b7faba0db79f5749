/*
 * Turns a per-row content-type function into an index lookup over the referral rows.
 */
package br.com.torrevia.iptv.feature.account

import br.com.torrevia.iptv.core.network.ReferralNetworkRowDto

internal class ReferralItemsContentType(private val contentType: (Any) -> Any?, private val items: List<ReferralNetworkRowDto>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
