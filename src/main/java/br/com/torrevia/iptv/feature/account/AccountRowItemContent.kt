/*
 * Draws one account access as a lazy-list row: a status line, the expiry date, the contracted plan
 * with its price, then one PlanRow for each offered plan. The chosen plans live in a shared map
 * from access id to plan id. Each row reads this map to mark its chosen plan, and its click action
 * is a PlanSelectionToggle that changes only this access's entry.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.core.network.AccountAccessDto
import br.com.torrevia.iptv.core.network.PlansResponse
import br.com.torrevia.iptv.ui.components.UltraText

import java.text.NumberFormat
import java.util.Locale

internal class AccountRowItemContent(
    private val items: List<AccountAccessDto>,
    private val plans: PlansResponse,
    private val busyPlanId: Int,
    private val selected: MutableState<Map<Int, Int>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val access = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            UltraText(
                text = "${access.username} • ${if (access.userActive) "Habilitado" else "Inativo"} • " +
                    (if (access.planCurrent) "Plano vigente" else "Plano vencido ou ausente") +
                    " • ${if (access.online) "Online" else "Offline"}",
                size = 14,
                bold = true,
            )
            // A blank expiry string shows "Sem vencimento" instead of an empty label.
            UltraText(text = "Vencimento: ${access.expiresAt.ifBlank { "Sem vencimento" }}", size = 11)
            val currentPlanName = access.planName.ifBlank { "Sem plano" }
            // The pt-BR locale is fixed, so a price of 29.9 shows as R$ 29,90 on any device.
            val currentPlanPrice = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(access.price)
            UltraText(text = "Plano contratado: $currentPlanName • $currentPlanPrice", size = 11)
            // Checkout needs this access to allow payment and busyPlanId to be 0; the busy flag
            // passed here is always false.
            plans.plans.forEach { plan ->
                PlanRow(
                    plan = plan,
                    canCheckout = access.canPay && busyPlanId == 0,
                    selected = selected.value[access.id] == plan.id,
                    busy = false,
                    onChoose = remember(selected, access, plan) { PlanSelectionToggle(access, plan, selected) },
                )
            }
        }
    }
}
