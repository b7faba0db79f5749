/*
 * Pairs a catalog channel entity with a broadcast name and integer score.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.database.CatalogItemEntity

data class FootballChannelOption(
    val channel: CatalogItemEntity,
    val broadcastName: String,
    val score: Int
)
