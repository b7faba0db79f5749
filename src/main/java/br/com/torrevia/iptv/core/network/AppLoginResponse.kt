/*
 * Models the app login reply: ok and active flags with a reason and message, a token and app state
 * that may be null, a state hash, a device challenge, and the device limit with linked devices.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class AppLoginResponse(
    @Json(name = "server_time") val serverTime: String = "",
    val ok: Boolean = false,
    val active: Boolean = false,
    val reason: String = "",
    val message: String = "",
    val token: String? = null,
    @Json(name = "state_hash") val stateHash: String = "",
    val state: AppStateDto? = null,
    @Json(name = "device_challenge") val deviceChallenge: String = "",
    @Json(name = "max_devices") val maxDevices: Int = 1,
    val devices: List<LinkedDeviceDto> = emptyList(),
    @Json(name = "incoming_device_label") val incomingDeviceLabel: String = "",
)
