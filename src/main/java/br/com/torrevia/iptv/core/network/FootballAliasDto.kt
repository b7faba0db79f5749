/*
 * Pairs a name with a canonical name and a score, default 100.
 */
package br.com.torrevia.iptv.core.network

data class FootballAliasDto(
    val name: String = "",
    val canonical: String = "",
    val score: Int = 100
)
