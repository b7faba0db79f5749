/*
 * Pairs a match record with its channel options and a list of missing broadcast strings.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballMatchDto

data class FootballMatchUi(
    val match: FootballMatchDto,
    val channels: List<FootballChannelOption>,
    val missingBroadcasts: List<String>
)
