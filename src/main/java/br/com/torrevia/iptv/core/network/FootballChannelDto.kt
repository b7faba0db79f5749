/*
 * Describes a channel carrying a match, with its broadcast label, score, availability, country and
 * source.
 */
package br.com.torrevia.iptv.core.network

data class FootballChannelDto(
    val id: String = "",
    val name: String = "",
    val category: String = "",
    val broadcast: String = "",
    val score: Int = 0,
    val available: Boolean = false,
    val country: String = "",
    val source: String = ""
)
