/*
 * Carries IPTV access settings plus a version number, disabled and empty by default.
 */
package br.com.torrevia.iptv.core.model

data class IptvProvisioning(
    val enabled: Boolean = false,
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val m3uUrl: String = "",
    val version: Long = 0,
) {
    /**
     * True only when enabled and server, username and password are all non-blank; m3uUrl is not
     * checked.
     */
    val isXtreamReady: Boolean
        get() = enabled && server.isNotBlank() && username.isNotBlank() && password.isNotBlank()
}
