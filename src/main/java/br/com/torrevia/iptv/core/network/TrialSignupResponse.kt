/*
 * Trial signup result: flag, URL and message, defaulting to false/empty.
 */
package br.com.torrevia.iptv.core.network

data class TrialSignupResponse(
    val ok: Boolean = false,
    val url: String = "",
    val message: String = ""
)
