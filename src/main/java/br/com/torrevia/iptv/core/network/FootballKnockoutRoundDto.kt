/*
 * Holds a knockout stage name and its matches, defaulting when absent.
 */
package br.com.torrevia.iptv.core.network

data class FootballKnockoutRoundDto(
    val stage: String = "",
    val matches: List<FootballMatchDto> = emptyList()
)
