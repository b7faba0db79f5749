/*
 * Does the same poster-grid focus hand-off as the Right-key branch of DpadKeyHandler, packaged as
 * a callback that takes no key event and reports whether it handled the request.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class FocusPostersAction(
    private val itemsForCategory: MutableState<List<CatalogItemEntity>>,
    private val screenState: ScreenStateStore,
    private val route: AppRoute,
    private val gridState: LazyGridState,
    private val itemRequesterCache: Map<String, FocusRequester>,
    private val navigationScope: CoroutineScope,
    private val navigationJob: MutableState<Job?>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        focusPosters(
            itemsForCategory,
            screenState,
            route,
            gridState,
            itemRequesterCache,
            navigationScope,
            navigationJob,
        )
        // Always reports success; unlike DpadKeyHandler, it calls focusPosters even when
        // itemsForCategory is empty and leaves that case to focusPosters.
        return true
    }
}
