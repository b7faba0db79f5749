/*
 * Flow collector that stores each emitted scroll position in the screen state under this
 * collector's route.
 */
package br.com.torrevia.iptv.ui.components

import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionCollector<T>(
    private val screenState: ScreenStateStore,
    private val route: AppRoute
) : FlowCollector<Pair<Int, Int>> {
    /**
     * Order of the pair matters: the first value is written as the scroll index and the second as
     * the offset.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        screenState.scrollIndex[route] = value.first
        screenState.scrollOffset[route] = value.second
    }
}
