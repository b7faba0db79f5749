package br.com.torrevia.iptv.feature.history

import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore

import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores the history list's scroll position in [ScreenStateStore].
 *
 * Each collected pair is `(scroll index, scroll offset)`.
 */
internal class HistoryScrollCollector(private val screenState: ScreenStateStore) : FlowCollector<Pair<Int, Int>> {
    /**
     * Each emission overwrites the previous History position, so only the latest index and offset
     * are kept.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        screenState.scrollIndex[AppRoute.HISTORY] = index
        screenState.scrollOffset[AppRoute.HISTORY] = offset
    }
}
