/*
 * Turns a per-slot key function into an index-based key lookup over the captured slot list.
 */
package br.com.torrevia.iptv.feature.account

import br.com.torrevia.iptv.core.network.DevicePaymentSlotDto

class DevicePaymentKeys(
    private val key: (DevicePaymentSlotDto) -> Any,
    private val items: List<DevicePaymentSlotDto>,
) : (Int) -> Any {
    /**
     * An index outside items throws rather than returning a key.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
