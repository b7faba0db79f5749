/*
 * Device usage summary; defaults mean zero used of one allowed, no devices.
 */
package br.com.torrevia.iptv.core.network

data class AccountDevicesDto(
    val used: Int = 0,
    val max: Int = 1,
    val items: List<LinkedDeviceDto> = emptyList(),
    val slots: List<DevicePaymentSlotDto> = emptyList(),
)
