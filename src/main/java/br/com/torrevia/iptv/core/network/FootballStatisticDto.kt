package br.com.torrevia.iptv.core.network

/**
 * One statistic of a team in a match, such as ball possession; value is whatever the feed sends
 * (number, text or absent).
 */
data class FootballStatisticDto(
    val type: String = "",
    val value: Any? = null,
)
