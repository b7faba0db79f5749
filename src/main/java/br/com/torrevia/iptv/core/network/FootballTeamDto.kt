/*
 * Describes one team, where id may be null and sourceId holds a string identifier.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class FootballTeamDto(
    @Json(name = "source_id") val sourceId: String = "",
    val id: Int? = null,
    val name: String = "",
    val logo: String = "",
)
