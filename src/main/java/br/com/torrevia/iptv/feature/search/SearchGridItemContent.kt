package br.com.torrevia.iptv.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.performance.ScreenStateStore

class SearchGridItemContent(
    private val items: List<Any>,
    private val posterRequesters: Map<*, *>,
    private val searchRequester: FocusRequester,
    private val showingSearch: Boolean,
    private val topNavRequester: FocusRequester,
    private val refreshRequester: FocusRequester,
    private val onItemClick: (CatalogItemEntity) -> Unit,
    private val dpadFocused: IntArray,
    private val screenState: ScreenStateStore
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changedFlags: Int) {
        var dirty = changedFlags
        sourceInformation(composer, "CN(it)576@25926L26:LazyGridDsl.kt#7791vq")
        // Mark which parameters changed since the last composition
        if ((changedFlags and 6) == 0) {
            dirty = changedFlags or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changedFlags and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless both scope and index are known to be unchanged and skipping is
        // allowed.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1942245546, dirty, -1, "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:576)")
            }
            // Every entry in items must be a CatalogItemEntity, or this cast throws.
            val item = items[index] as CatalogItemEntity
            composer.startReplaceGroup(-452898693)
            sourceInformation(composer, "CN(index,item)*513@23910L21,514@23981L374,506@23420L969:SearchScreen.kt#4ta9w4")
            // The grid has five columns
            val column = index % 5
            val refsKey = item.key
            // Null when no requester is registered for this item's key.
            val posterRequester = posterRequesters[refsKey] as FocusRequester?
            val leftRequester = if (column == 0) searchRequester else null
            // Indices 0 to 4 form the first row. Moving up goes to the top nav while search shows,
            // otherwise to refresh. Index 7 gets no up target.
            val upRequester = if (index < 5) {
                if (showingSearch) topNavRequester else refreshRequester
            } else {
                null
            }
            sourceInformationMarkerStart(composer, -707329859, "CC(remember):SearchScreen.kt#9igjgp")
            // The click lambda is rebuilt only when the callback or the item changes, so it stays
            // the same instance across recompositions.
            var changed = composer.changed(onItemClick) or composer.changed(item)
            var rememberedClick = composer.rememberedValue()
            if (changed || rememberedClick == Composer.Companion.Empty) {
                val newClick: () -> Unit = { onItemClick(item) }
                composer.updateRememberedValue(newClick)
                rememberedClick = newClick
            }
            val onClick = rememberedClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -707327234, "CC(remember):SearchScreen.kt#9igjgp")
            // The focus action captures dpadFocused, index, screenState, item and column, so a
            // change to any of them rebuilds it.
            changed = composer.changedInstance(dpadFocused) or
                (((dirty and 112) xor 48) > 32 && composer.changed(index)) or
                ((dirty and 48) == 32) or
                composer.changedInstance(screenState) or
                composer.changed(item) or
                composer.changed(column)
            var rememberedDpad = composer.rememberedValue()
            if (changed || rememberedDpad == Composer.Companion.Empty) {
                val newDpad = SearchPosterFocusAction(dpadFocused, index, screenState, item, column)
                composer.updateRememberedValue(newDpad)
                rememberedDpad = newDpad
            }
            val onFocused = rememberedDpad as () -> Unit
            sourceInformationMarkerEnd(composer)
            SearchPosterCard(
                item,
                posterRequester,
                leftRequester,
                upRequester,
                onClick,
                onFocused,
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
