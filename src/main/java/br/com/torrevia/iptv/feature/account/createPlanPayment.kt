/*
 * Starts a payment for one plan and a chosen set of device slots, reporting progress and outcome
 * only through the Compose state holders passed in. The caller reads these holders to show a busy
 * marker, an error, or the pending payment with its device names and unit price.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.AccountResponse
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.core.network.PlanDto
import java.util.UUID

internal suspend fun createPlanPayment(
    plan: PlanDto,
    repository: br.com.torrevia.iptv.data.account.AccountRepository,
    slots: List<Int>,
    busyPlanId: MutableState<Int>,
    paymentError: MutableState<String>,
    paymentApproved: MutableState<Boolean>,
    account: MutableState<AccountResponse?>,
    paymentDeviceNames: MutableState<List<String>>,
    paymentUnitPrice: MutableState<Double>,
    payment: MutableState<PaymentCreateResponse?>,
    paymentMessage: MutableState<String>
) {
    // The finally block sets this back to 0 whether createPayment succeeds, fails or throws, so
    // the busy marker never stays set.
    busyPlanId.value = plan.id
    // Both values are reset before the request so an error or approval from an earlier attempt is
    // not shown during this one.
    paymentError.value = ""
    paymentApproved.value = false
    try {
        // The second parameter is left at its default value.
        repository.createPayment(plan.id, requestKey = UUID.randomUUID().toString(), deviceSlots = slots)
            .onSuccess {
                // Names come from the cached account, keeping only slots whose id was requested.
                // For example, slots [2] against account slots 1 and 2 yields one name, and a null
                // account yields an empty list.
                paymentDeviceNames.value = account.value?.devices?.slots.orEmpty()
                    .filter { slot -> slot.id in slots }.map { slot -> slot.name }
                paymentUnitPrice.value = plan.price
                payment.value = it
                paymentMessage.value = "Aguardando pagamento"
            }
            .onFailure { paymentError.value = it.message ?: "Não foi possível gerar o Pix." }
    } finally {
        busyPlanId.value = 0
    }
}
