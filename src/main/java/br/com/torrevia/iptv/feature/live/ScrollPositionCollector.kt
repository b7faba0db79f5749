/*
 * Stores each emitted index and offset pair as the live screen's scroll position in shared screen
 * state.
 */
package br.com.torrevia.iptv.feature.live

import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import kotlinx.coroutines.flow.FlowCollector

/** Salva posicao de scroll da lista. */
private class ScrollPositionCollector(
    private val screenState: ScreenStateStore
) : FlowCollector<Pair<Int, Int>> {

    /**
     * Each emission overwrites the earlier values, so only the latest is kept.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        screenState.scrollIndex[AppRoute.LIVE] = index
        screenState.scrollOffset[AppRoute.LIVE] = offset
    }
}
