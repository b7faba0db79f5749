/*
 * Renders one payment-slot row for a lazy list. It takes the slot at the index, builds its label,
 * and hands the label, the checked state and a remembered toggle callback to DeviceCheckRow. items
 * is the displayed list, while slots supplies the lettering.
 */
package br.com.torrevia.iptv.feature.account

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import br.com.torrevia.iptv.core.network.DevicePaymentSlotDto

class DevicePaymentSlotItem(
    private val items: List<DevicePaymentSlotDto>,
    private val slots: List<DevicePaymentSlotDto>,
    private val selected: Set<Int>,
    private val onToggle: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        // Slots are lettered A, B, C... by their position in the full slot list.
        val s = "Dispositivo ${('A' + slots.indexOf(dto))} \u2022 ${dto.name} \u2022 vence ${deviceExpiry(dto.expiresAt)}"
        // selected holds slot ids, not row indices.
        val contains = selected.contains(dto.id)
        // Keyed on onToggle and dto, so the same callback is reused until either changes.
        val function = remember<() -> Unit>(onToggle, dto) { DevicePaymentSlotToggle(onToggle, dto) }
        DeviceCheckRow(s, contains, function)
    }
}
