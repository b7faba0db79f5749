package br.com.torrevia.iptv.feature.history

import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore

/**
 * Remembers [index] as the focused history row and stores the row's key and
 * index in [ScreenStateStore].
 */
internal class SaveFocusStateAction(
    private val dpadFocused: IntArray,
    private val index: Int,
    private val screenState: ScreenStateStore,
    private val row: WatchProgressEntity,
) : () -> Unit {
    /**
     * dpadFocused is a shared one-slot holder: writing slot 0 makes the index visible to every
     * holder of the array.
     */
    override fun invoke() {
        dpadFocused[0] = index
        screenState.focusedItem[AppRoute.HISTORY] = row.contentKey
        screenState.rowIndex[AppRoute.HISTORY] = index
    }
}
