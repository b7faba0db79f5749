/*
 * Wraps requestCourtesy in a no-argument callback that captures the coroutine scope, state
 * holders, repository and onRenewed. The callback passes them on in the same order on every call.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.core.network.ReferralSummaryDto

/**
 * Calling this function runs nothing by itself. Each time the returned lambda is invoked, it makes
 * a new requestCourtesy call with the captured arguments.
 */
internal fun requestCourtesyAction(
    scope: kotlinx.coroutines.CoroutineScope,
    courtesyBusy: MutableState<Boolean>,
    account: MutableState<AccountResponse?>,
    courtesyMessage: MutableState<String>,
    repository: br.com.torrevia.iptv.data.account.AccountRepository,
    onRenewed: suspend () -> Unit,
    payment: MutableState<PaymentCreateResponse?>,
    paymentMessage: MutableState<String>,
    paymentApproved: MutableState<Boolean>,
    referrals: MutableState<ReferralSummaryDto?>,
    message: MutableState<String>
): () -> Unit = {
    requestCourtesy(
        scope,
        courtesyBusy,
        account,
        courtesyMessage,
        repository,
        onRenewed,
        payment,
        paymentMessage,
        paymentApproved,
        referrals,
        message
    )
}
