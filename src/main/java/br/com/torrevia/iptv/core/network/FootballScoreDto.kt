/*
 * Holds home and away scores, both nullable and null by default.
 */
package br.com.torrevia.iptv.core.network

data class FootballScoreDto(
    val home: Int? = null,
    val away: Int? = null,
)
