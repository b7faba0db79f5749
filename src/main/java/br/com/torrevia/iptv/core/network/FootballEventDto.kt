/*
 * Holds one match event; extra is the only nullable field, so a missing value stays distinct from
 * zero, unlike minute.
 */
package br.com.torrevia.iptv.core.network

data class FootballEventDto(
    val minute: Int = 0,
    val extra: Int? = null,
    val team: FootballTeamDto = FootballTeamDto(),
    val player: String = "",
    val assist: String = "",
    val type: String = "",
    val detail: String = "",
    val comments: String = "",
)
