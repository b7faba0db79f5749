/*
 * Wraps the app state reply: status flags, reason, message, a state hash and an optional nested
 * AppStateDto.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * changed defaults to true while ok and active default to false; state stays null unless set.
 */
data class AppStateResponse(
    @Json(name = "server_time") val serverTime: String = "",
    val ok: Boolean = false,
    val changed: Boolean = true,
    val active: Boolean = false,
    val reason: String = "",
    val message: String = "",
    @Json(name = "state_hash") val stateHash: String = "",
    val state: AppStateDto? = null
)
