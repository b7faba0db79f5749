/*
 * Renders one card of the "continue watching" row for the item at a given index, the way a lazy
 * list calls its item content. It chooses the card's poster from three sources in order, then
 * builds a ContinueWatchingCard. Both of the card's focus callbacks send a HomeFocusRequest to the
 * shared DpadFocusQueue. That request carries the home scroll state, the row bounds, the viewport
 * height and the list states and focus requesters of the other rows. Selecting a card records its
 * key as the last focused one. Activating a card calls onResume, but only once until the shared
 * activation key changes.
 */
package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

import br.com.torrevia.iptv.core.database.WatchProgressEntity
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.data.catalog.CatalogRepository

/**
 * Conteúdo de cada item da linha "Continue assistindo".
 */
internal class ContinueItemContent(
    private val items: List<WatchProgressEntity>,
    private val coverMap: Map<String, String>,
    private val catalog: CatalogRepository,
    private val resumeImageHeight: Float,
    private val continueRequesters: Map<String, FocusRequester>,
    private val heroPlayRequester: FocusRequester,
    private val firstFeatured: FocusRequester,
    private val focusQueue: DpadFocusQueue,
    private val visibleRows: List<HomeRow>,
    private val homeScroll: ScrollState,
    private val continueKeys: List<String>,
    private val lastFocusedContinueKey: MutableState<String?>,
    private val continueListState: LazyListState,
    private val featuredListState: LazyListState,
    private val recentMovieState: LazyListState,
    private val recentMovieRequests: List<FocusRequester>,
    private val recentSeriesState: LazyListState,
    private val recentSeriesRequests: List<FocusRequester>,
    private val activatedFocusKey: MutableState<String?>,
    private val onResume: (WatchProgressEntity) -> Unit,
    private val continuePosterMap: State<Map<String, String>>,
    private val rowBounds: SnapshotStateMap<HomeShelfRowKey, Pair<Int, Int>>,
    private val viewportHeight: MutableIntState
) : @Composable LazyItemScope.(Int) -> Unit {

    /**
     * Called once per visible index by the lazy row; every callback it creates captures this item
     * and the constructor's shared states.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the row's item count must equal items.size.
        val item = items[index]
        // Capa pelo id da série (episódio) ou do filme.
        val coverUrl = coverMap[if (item.contentType == "episode") "series:${item.seriesId}" else "movie:${item.contentId}"].orEmpty()
        // Sem capa: poster do mapa de "continue" e, na falta dele, o poster do próprio item.
        val continuePoster = coverUrl.ifBlank {
            // Fallback order: a non-blank coverMap entry, then a non-blank continuePosterMap
            // entry, then item.poster. For example, with no cover and a blank map entry, the
            // item's own poster is used.
            continuePosterMap.value[item.contentKey].orEmpty().ifBlank { item.poster }
        }
        // True only when the poster came from coverMap, not from either fallback.
        val continueUsesTemplate = coverUrl.isNotBlank()
        ContinueWatchingCard(
            item = item,
            poster = continuePoster,
            usePosterTemplate = continueUsesTemplate,
            catalog = catalog,
            imageHeight = resumeImageHeight,
            cardFocusRequester = continueRequesters[item.contentKey],
            focusTop = heroPlayRequester,
            focusDown = firstFeatured,
            enqueueFocus = remember(focusQueue, visibleRows, homeScroll, heroPlayRequester, continueKeys, lastFocusedContinueKey, continueListState, continueRequesters, featuredListState, firstFeatured, recentMovieState, recentMovieRequests, recentSeriesState, recentSeriesRequests) {
                {
                    // viewportHeight.intValue is read each time the callback runs, so the request
                    // gets the current height even though it is not a remember key.
                    // saveLastFocused ignores its first argument and stores only the key.
                    focusQueue.enqueue(HomeFocusRequest(
                        scroll = homeScroll,
                        rowBounds = rowBounds,
                        viewportHeight = viewportHeight.intValue,
                        heroRequester = heroPlayRequester,
                        saveLastFocused = { _, key -> lastFocusedContinueKey.value = key },
                        getVisibleRows = { visibleRows },
                        continueKeys = continueKeys,
                        continueListState = continueListState,
                        continueRequesters = continueRequesters,
                        featuredListState = featuredListState,
                        featuredRequester = firstFeatured,
                        recentMovieState = recentMovieState,
                        recentMovieRequests = recentMovieRequests,
                        recentSeriesState = recentSeriesState,
                        recentSeriesRequests = recentSeriesRequests
                    ))
                }
            },
            onFocusCard = remember(focusQueue, visibleRows, homeScroll, heroPlayRequester, continueKeys, lastFocusedContinueKey, continueListState, continueRequesters, featuredListState, firstFeatured, recentMovieState, recentMovieRequests, recentSeriesState, recentSeriesRequests) {
                {
                    // Builds the same request as enqueueFocus, so both focus paths reach the queue
                    // in the same way.
                    focusQueue.enqueue(HomeFocusRequest(
                        scroll = homeScroll,
                        rowBounds = rowBounds,
                        viewportHeight = viewportHeight.intValue,
                        heroRequester = heroPlayRequester,
                        saveLastFocused = { _, key -> lastFocusedContinueKey.value = key },
                        getVisibleRows = { visibleRows },
                        continueKeys = continueKeys,
                        continueListState = continueListState,
                        continueRequesters = continueRequesters,
                        featuredListState = featuredListState,
                        featuredRequester = firstFeatured,
                        recentMovieState = recentMovieState,
                        recentMovieRequests = recentMovieRequests,
                        recentSeriesState = recentSeriesState,
                        recentSeriesRequests = recentSeriesRequests
                    ))
                }
            },
            onSelectCard = remember(lastFocusedContinueKey, item) {
                {
                    // Records which card was chosen so the focus request's continueKeys lookup can
                    // return to it.
                    lastFocusedContinueKey.value = item.contentKey
                }
            },
            onActivateCard = remember(activatedFocusKey, item, onResume) { {
                // The "continue:" prefix keeps this row's keys apart from other keys kept in the
                // shared activatedFocusKey.
                val focusKey = "continue:${item.contentKey}"
                // Pressing the same card twice calls onResume only once, until something else
                // changes activatedFocusKey.
                if (activatedFocusKey.value != focusKey) {
                    // The key is set before onResume so that another activation during resume is
                    // ignored.
                    activatedFocusKey.value = focusKey
                    onResume(item)
                }
            } }
        )
    }
}
