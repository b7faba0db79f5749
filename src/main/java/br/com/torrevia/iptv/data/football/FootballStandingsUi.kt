/*
 * Holds one competition season's standings for display: table groups, knockout rounds, current
 * stage, availability flag and message.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballKnockoutRoundDto
import br.com.torrevia.iptv.core.network.FootballStandingGroupDto

/**
 * Knockout, currentStage and format have defaults, but the fields after them do not, so named
 * arguments let callers skip the defaults.
 */
data class FootballStandingsUi(
    val knockout: List<FootballKnockoutRoundDto> = emptyList(),
    val currentStage: String = "",
    val competitionId: Int,
    val competitionLabel: String,
    val season: Int,
    val logo: String,
    val available: Boolean,
    val groups: List<FootballStandingGroupDto>,
    val format: String = "table",
    val message: String,
)
