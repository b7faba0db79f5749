/*
 * Fetches the football home; on success it passes the result to home and calls error with an empty
 * string.
 */
package br.com.torrevia.iptv.feature.football

import br.com.torrevia.iptv.data.football.FootballHomeUi
import br.com.torrevia.iptv.data.football.FootballRepository

internal suspend fun loadFootballHome(
    repository: FootballRepository,
    home: (FootballHomeUi?) -> Unit,
    error: (String) -> Unit,
) { repository.home().onSuccess { home(it); error("") } }
