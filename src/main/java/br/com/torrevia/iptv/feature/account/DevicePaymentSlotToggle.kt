/*
 * No-argument click callback that reports the captured slot's id to onToggle.
 */
package br.com.torrevia.iptv.feature.account

import br.com.torrevia.iptv.core.network.DevicePaymentSlotDto

internal class DevicePaymentSlotToggle(
    private val onToggle: (Int) -> Unit,
    private val slot: DevicePaymentSlotDto,
) : () -> Unit {
    override fun invoke() {
        onToggle.invoke(slot.id)
    }
}
