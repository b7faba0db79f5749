package br.com.torrevia.iptv.feature.search

import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that stores the emitted
 * (firstVisibleItemIndex, firstVisibleItemScrollOffset) pair under
 * [AppRoute.SEARCH] in both ScreenStateStore maps.
 */
internal class ScrollPositionCollector<T>(
    private val screenState: ScreenStateStore
) : FlowCollector<Pair<Int, Int>> {
    /**
     * Index and offset are written together from one emission, so a restored SEARCH position never
     * mixes values from two scrolls.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        screenState.scrollIndex[AppRoute.SEARCH] = index
        screenState.scrollOffset[AppRoute.SEARCH] = offset
    }
}
