/*
 * Adapts a per-access key function to an index lookup over a fixed list of account accesses.
 */
package br.com.torrevia.iptv.feature.account

import br.com.torrevia.iptv.core.network.AccountAccessDto

private class AccountItemKey(
    private val key: (AccountAccessDto) -> Any,
    private val items: List<AccountAccessDto>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
