/*
 * Publishes the selected day's unfinished, unexpired matches that have channels, deduplicated by
 * match id and ordered by kickoff.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.runtime.ProduceStateScope
import br.com.torrevia.iptv.data.football.FootballHomeUi
import br.com.torrevia.iptv.data.football.FootballMatchUi

internal suspend fun ProduceStateScope<List<FootballMatchUi>>.sortedMatches(
    home: FootballHomeUi?,
    selectedDate: String
) {
    val days = home?.days.orEmpty()
    // distinctBy keeps the first copy when a match is listed under several days.
    value = days.flatMap { it.matches }
        .distinctBy { it.match.id }
        .filter { ui ->
            ui.channels.isNotEmpty() &&
                ui.match.date == selectedDate &&
                !isFinished(ui.match.status, ui.match.statusCode) &&
                ui.match.status != "expired"
        }
        .sortedWith(compareBy<FootballMatchUi> { matchKickoff(it.match).takeIf { v -> v > 0 } ?: Long.MAX_VALUE }.thenBy { it.match.time }.thenBy { it.match.id })
}
