/*
 * Maps a list index to the content type of the access at that index; an index outside the list
 * throws.
 */
package br.com.torrevia.iptv.feature.account

import br.com.torrevia.iptv.core.network.AccountAccessDto

private class AccountItemType(
    private val contentType: (AccountAccessDto) -> Any?,
    private val items: List<AccountAccessDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
