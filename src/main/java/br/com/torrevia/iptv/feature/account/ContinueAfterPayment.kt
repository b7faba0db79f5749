/*
 * Clears the pending payment state, reloads the account and then the plans, and calls onRenewed
 * last, after both loads have returned.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.core.network.PlansResponse
import br.com.torrevia.iptv.core.network.ReferralSummaryDto
import br.com.torrevia.iptv.data.account.AccountRepository

internal suspend fun continueAfterPayment(
    repository: AccountRepository,
    account: MutableState<AccountResponse?>,
    referrals: MutableState<ReferralSummaryDto?>,
    plans: MutableState<PlansResponse?>,
    message: MutableState<String>,
    payment: MutableState<PaymentCreateResponse?>,
    paymentMessage: MutableState<String>,
    paymentApproved: MutableState<Boolean>,
    onRenewed: suspend () -> Unit,
) {
    // The payment fields are reset before anything suspends, so the pending payment and approval
    // flag are gone before the reloads start.
    payment.value = null
    paymentMessage.value = ""
    paymentApproved.value = false
    loadAccount(repository, account, referrals, message)
    // Plans are cleared only after loadAccount returns, so the old plans stay readable while the
    // account reloads.
    plans.value = null
    loadPlans(repository, plans, message)
    onRenewed()
}
