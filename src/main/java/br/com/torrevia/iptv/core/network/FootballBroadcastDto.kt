/*
 * A broadcast's name and source plus its aliases, empty by default.
 */
package br.com.torrevia.iptv.core.network

data class FootballBroadcastDto(
    val name: String = "",
    val source: String = "",
    val aliases: List<FootballAliasDto> = emptyList()
)
