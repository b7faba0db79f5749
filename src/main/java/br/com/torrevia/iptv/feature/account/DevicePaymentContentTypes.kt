/*
 * Turns a per-slot content-type function into an index lookup over the captured slot list.
 */
package br.com.torrevia.iptv.feature.account

import br.com.torrevia.iptv.core.network.DevicePaymentSlotDto

class DevicePaymentContentTypes(
    private val contentType: (DevicePaymentSlotDto) -> Any?,
    private val items: List<DevicePaymentSlotDto>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items, so indices must come from
     * that same list.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
