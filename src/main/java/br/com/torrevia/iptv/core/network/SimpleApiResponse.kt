/*
 * Holds a generic reply with an ok flag plus reason and message strings, defaulting to false and
 * empty.
 */
package br.com.torrevia.iptv.core.network

data class SimpleApiResponse(
    val ok: Boolean = false,
    val reason: String = "",
    val message: String = ""
)
