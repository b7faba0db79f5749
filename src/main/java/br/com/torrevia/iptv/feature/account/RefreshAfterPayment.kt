/*
 * Resets the payment, message and approval state, reloads account and referrals, then plans, and
 * runs onRenewed only after both loads return.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.core.network.PlansResponse
import br.com.torrevia.iptv.core.network.ReferralSummaryDto
import br.com.torrevia.iptv.data.account.AccountRepository

internal suspend fun refreshAfterPayment(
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
    payment.value = null
    paymentMessage.value = ""
    paymentApproved.value = false
    loadAccount(repository, account, referrals, message)
    // Nulling plans here, after the account reload, keeps the earlier plans visible during
    // loadAccount and leaves them null when loadPlans starts.
    plans.value = null
    loadPlans(repository, plans, message)
    onRenewed()
}
