/*
 * Loads football home data into a Compose state, or on failure writes a message built by
 * footballFriendlyError into a separate error state.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.data.football.FootballHomeUi
import br.com.torrevia.iptv.data.football.FootballRepository

internal class HomeLoader(
    private val repository: FootballRepository,
    private val homeState: MutableState<FootballHomeUi>,
    private val errorState: MutableState<String>
) {
    suspend fun load() {
        // A success does not clear an earlier error message.
        repository.home()
            .onSuccess { homeState.value = it }
            .onFailure { errorState.value = it.footballFriendlyError("Não foi possível carregar os jogos.") }
    }
}
