/*
 * Describes one lineup player; id and number stay null when absent, and strings default to empty.
 */
package br.com.torrevia.iptv.core.network

data class FootballLineupPlayerDto(
    val id: Int? = null,
    val name: String = "",
    val number: Int? = null,
    val position: String = "",
    val grid: String = "",
    val photo: String = "",
    val provider: String = ""
)
