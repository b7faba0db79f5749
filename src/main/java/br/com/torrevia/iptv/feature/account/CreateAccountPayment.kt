/*
 * Creates a Pix payment for the review selection and writes the outcome into Compose states.
 * busyPlanId marks the first plan while the request runs and goes back to 0 in finally, even if
 * createPayment throws. On success the payment and waiting message are set and the selection is
 * emptied; on failure the selection is kept and paymentError gets the failure text or a fallback.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.PaymentCreateResponse
import br.com.torrevia.iptv.core.network.PlanDto
import br.com.torrevia.iptv.data.account.AccountRepository
import java.util.UUID

internal suspend fun createAccountPayment(
    repository: AccountRepository,
    reviewSelection: MutableState<List<Pair<Int, PlanDto>>>,
    busyPlanId: MutableState<Int>,
    paymentError: MutableState<String>,
    paymentApproved: MutableState<Boolean>,
    reviewDeviceSlots: MutableState<List<Int>>,
    payment: MutableState<PaymentCreateResponse?>,
    paymentMessage: MutableState<String>,
) {
    val selection = reviewSelection.value
    // The selection must not be empty, because first() throws on an empty list.
    busyPlanId.value = selection.first().second.id
    paymentError.value = ""
    paymentApproved.value = false
    try {
        val planId = selection.first().second.id
        // An empty slot list becomes null. For example, no slots with selection [(1, plan 7), (2,
        // plan 9)] sends planId 7 and accessPlans [(1, 7), (2, 9)], while slots [3] sends an empty
        // accessPlans.
        val deviceSlots = reviewDeviceSlots.value.takeIf { it.isNotEmpty() }
        val createdPayment = repository.createPayment(
            planId = planId,
            // Per-device plans are sent only when no device slots are chosen.
            accessPlans = if (deviceSlots.isNullOrEmpty()) {
                selection.map { (deviceNumber, plan) -> deviceNumber to plan.id }
            } else {
                emptyList()
            },
            requestKey = UUID.randomUUID().toString(),
            deviceSlots = deviceSlots,
        )
        createdPayment.onSuccess {
            payment.value = it
            paymentMessage.value = "Aguardando pagamento..."
            reviewSelection.value = emptyList()
        }
        createdPayment.onFailure { failure ->
            paymentError.value = failure.message ?: "Não foi possível preparar o Pix."
        }
    } finally {
        busyPlanId.value = 0
    }
}
