/*
 * Profile lookup reply; profile stays null unless the server supplies one.
 */
package br.com.torrevia.iptv.core.network

data class ProfileResponse(
    val ok: Boolean = false,
    val profile: ClientProfileDto? = null,
    val message: String = ""
)
