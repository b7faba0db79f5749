/*
 * Passes its arguments unchanged to loadAccount, which gets the same repository and the account,
 * referrals and message holders. It adds no logic of its own.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.ReferralSummaryDto

internal suspend fun loadAccountAndReferrals(
    repository: br.com.torrevia.iptv.data.account.AccountRepository,
    account: MutableState<AccountResponse?>,
    referrals: MutableState<ReferralSummaryDto?>,
    message: MutableState<String>
) {
    loadAccount(repository, account, referrals, message)
}
