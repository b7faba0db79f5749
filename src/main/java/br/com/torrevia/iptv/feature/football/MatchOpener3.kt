/*
 * Wraps openMatch as a (FootballMatchUi) -> Unit value that can be passed wherever such a callback
 * is expected, capturing the repository, scope and shared states once.
 */
package br.com.torrevia.iptv.feature.football

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.data.football.FootballMatchDetailUi
import br.com.torrevia.iptv.data.football.FootballMatchUi
import br.com.torrevia.iptv.data.football.FootballRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MatchOpener3(
    private val repository: FootballRepository,
    private val scope: CoroutineScope,
    private val returnMatchKey: MutableState<String>,
    private val detailJob: MutableState<Job?>,
    private val detailError: MutableState<String>,
    private val detailLoading: MutableState<Boolean>,
    private val detail: MutableState<FootballMatchDetailUi?>
) : (FootballMatchUi) -> Unit {
    override fun invoke(it: FootballMatchUi) {
        // Every call reuses the same captured MutableState objects, so repeated calls share one
        // detail job holder and one set of detail states.
        openMatch(repository, scope, returnMatchKey, detailJob, detailError, detailLoading, detail, it)
    }
}
