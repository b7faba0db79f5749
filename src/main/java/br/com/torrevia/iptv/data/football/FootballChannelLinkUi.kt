/*
 * Holds channel options and a configured flag; server channel ids default empty.
 */
package br.com.torrevia.iptv.data.football

data class FootballChannelLinkUi(
    val configured: Boolean,
    val channels: List<FootballChannelOption>,
    val serverChannelIds: List<String> = emptyList()
)
