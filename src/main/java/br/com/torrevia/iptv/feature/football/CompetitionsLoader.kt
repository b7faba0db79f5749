/*
 * Fetches competitions from the repository into a shared Compose state; a failed fetch is ignored,
 * so the list already shown stays unchanged.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.network.FootballCompetitionDto
import br.com.torrevia.iptv.data.football.FootballRepository

internal class CompetitionsLoader(
    private val repository: FootballRepository,
    private val competitionsState: MutableState<List<FootballCompetitionDto>>
) {
    suspend fun load() {
        repository.competitions().onSuccess { competitionsState.value = it }
    }
}
