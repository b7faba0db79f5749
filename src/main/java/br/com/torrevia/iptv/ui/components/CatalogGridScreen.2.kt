/*
 * Renders the catalog screen. CatalogGridContent builds the poster cell, the category row and the
 * rail key handler from shared state holders, then passes them to CatalogGridScreenContent. That
 * function picks a wide layout (category rail beside a poster grid) or a narrow one (a single grid
 * under the title). The rail, the grid and the PIN dialog are linked only through MutableState
 * holders: the selected category, the items for that category, and the pending adult category or
 * item. Writing one of these holders recomposes the screen with the new content. One remembered
 * navigation Job holder is shared by the cells, the rows and the key handler.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.AppRoute
import br.com.torrevia.iptv.core.performance.DpadFocusQueue
import br.com.torrevia.iptv.core.performance.ScreenStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import br.com.torrevia.iptv.core.parental.AdultAccessManager
import br.com.torrevia.iptv.ui.theme.UltraColors
import java.util.Locale

// Builds the category rail and poster grid cells for the catalog layout below.
@Composable
internal fun BoxScope.CatalogGridContent(
    showCategoryPane: Boolean,
    adultAccessManager: AdultAccessManager,
    onItemClick: (CatalogItemEntity) -> Unit,
    sidebarWidth: Dp,
    categories: List<CategoryEntity>,
    gridColumns: Int,
    gridState: LazyGridState,
    itemRequesterCache: MutableMap<String, FocusRequester>,
    screenState: ScreenStateStore,
    route: AppRoute,
    gridFocusQueue: DpadFocusQueue,
    topNavRequester: FocusRequester?,
    scope: CoroutineScope,
    categoryListState: LazyListState,
    categoryRequesters: Map<String, FocusRequester>,
    title: String,
    contentEntryRequester: FocusRequester?,
    entryCategoryKey: String?,
    categoryFocusQueue: DpadFocusQueue,
    lastCategoryIndex: IntArray,
    itemsForCategoryState: MutableState<List<CatalogItemEntity>>,
    pendingFocusKeyState: MutableState<String?>,
    selectedCategoryState: MutableState<String>,
    focusedItemKeyState: MutableState<String?>,
    focusedCategoryKeyState: MutableState<String?>,
    entryItemRequester: FocusRequester,
    entryItemKey: String?,
) {
    // remember keeps the same holder across recompositions, so the poster cells, category rows and
    // DpadKeyHandler all read and write one Job slot, not a fresh one each frame.
    val navigationJob = remember { mutableStateOf<Job?>(null) }
    // pendingAdultCategory is handed to CategoryItemContent and pendingAdultItem to
    // CatalogGridItemContent. A non-null value in either one makes CatalogGridScreenContent show
    // the PIN dialog.
    val pendingAdultCategory = remember { mutableStateOf<CategoryEntity?>(null) }
    val pendingAdultItem = remember { mutableStateOf<CatalogItemEntity?>(null) }
    // The builders get a non-null requester even when no top navigation requester is supplied,
    // falling back to FocusRequester.Default.
    val topNav = topNavRequester ?: FocusRequester.Default
    // Reading value here subscribes this composable to the list. A new list from a category change
    // recomposes it and rebuilds posterGrid with the new size and keys.
    val items = itemsForCategoryState.value
    val posterCell = CatalogGridItemContent(
        items, gridColumns, showCategoryPane, entryItemKey, contentEntryRequester, entryItemRequester,
        itemRequesterCache, screenState, route, categories, adultAccessManager, onItemClick, gridFocusQueue,
        gridState, topNav, scope, categoryListState, categoryRequesters, pendingAdultItem, itemsForCategoryState,
        selectedCategoryState, navigationJob,
    )
    // The same lambda serves as both categoryGrid and sectionGrid, so the wide and narrow layouts
    // draw identical cells. Keys come from item.key, which lets the lazy grid keep item identity
    // and focus across reorders. For example, 12 items at 5 columns lay out as rows of 5, 5 and 2.
    val posterGrid: LazyGridScope.() -> Unit = {
        items(items.size, key = CategoryItemKey({ _, item -> item.key }, items), contentType = CategoryItemContentType(items)) { index ->
            posterCell(this, index)
        }
    }
    // categoryRow is invoked per rail index with the LazyItemScope. Rail keys use category.id, so
    // a duplicate id would break the lazy list's unique-key requirement.
    val categoryRow = CategoryItemContent(
        categories, categoryRequesters, topNav, screenState, route, scope, gridState, itemRequesterCache,
        adultAccessManager, lastCategoryIndex, selectedCategoryState, itemsForCategoryState, navigationJob,
        pendingAdultCategory,
    )
    // The whole screen is passed as state holders and lambdas, so CatalogGridScreenContent itself
    // stores no state beyond what the caller owns.
    CatalogGridScreenContent(
        wideLayout = showCategoryPane,
        adultAccessManager = adultAccessManager,
        onSelect = onItemClick,
        sidebarWidth = sidebarWidth,
        categories = categories,
        columns = gridColumns,
        gridState = gridState,
        categoryListState = categoryListState,
        categoryRequesters = categoryRequesters,
        title = title,
        initialFocusRequester = contentEntryRequester,
        selectedCategoryKey = selectedCategoryState.value,
        itemsState = itemsForCategoryState,
        selectedCategory = selectedCategoryState,
        pendingAdultCategory = pendingAdultCategory,
        pendingAdultItem = pendingAdultItem,
        gridRestoreRequester = entryItemRequester,
        onCategoryRailKey = DpadKeyHandler(
            itemsForCategoryState, screenState, route, gridState, itemRequesterCache, scope, navigationJob,
            categoryFocusQueue, lastCategoryIndex, categories, categoryListState, categoryRequesters,
        ),
        categoryRail = {
            items(categories.size, key = CatalogGridItemKey({ _, category -> category.id }, categories), contentType = CatalogGridItemContentType(categories)) { index ->
                categoryRow(this, index)
            }
        },
        categoryGrid = posterGrid,
        sectionGrid = posterGrid,
    )
}

/**
 * Chooses the layout from wideLayout, places the empty-state messages, and hosts the adult PIN
 * dialog. Reading itemsState.value and the pending holders makes the layout switch between a
 * message and a grid whenever the caller replaces them.
 */
@Composable
private fun BoxScope.CatalogGridScreenContent(
    wideLayout: Boolean,
    adultAccessManager: AdultAccessManager,
    onSelect: (CatalogItemEntity) -> Unit,
    sidebarWidth: Dp,
    categories: List<CategoryEntity>,
    columns: Int,
    gridState: LazyGridState,
    categoryListState: LazyListState,
    categoryRequesters: Map<String, FocusRequester>,
    title: String,
    initialFocusRequester: FocusRequester?,
    selectedCategoryKey: String,
    itemsState: MutableState<List<CatalogItemEntity>>,
    selectedCategory: MutableState<String>,
    pendingAdultCategory: MutableState<CategoryEntity?>,
    pendingAdultItem: MutableState<CatalogItemEntity?>,
    gridRestoreRequester: FocusRequester,
    onCategoryRailKey: (KeyEvent) -> Boolean,
    categoryRail: LazyListScope.() -> Unit,
    categoryGrid: LazyGridScope.() -> Unit,
    sectionGrid: LazyGridScope.() -> Unit,
) {
    if (wideLayout) {
        // Category rail stays at the left, selected category content expands on the right.
        Row(modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 14.dp)) {
            Column(modifier = Modifier.width(sidebarWidth).fillMaxHeight()) {
                UltraText(title.uppercase(Locale.ROOT), fontSize = 21, bold = true)
                Spacer(Modifier.height(6.dp))
                UltraText("CATEGORIAS", fontSize = 10, color = UltraColors.muted, bold = true)
                Spacer(Modifier.height(8.dp))
                // The entry requester is attached only when one is given. onPreviewKeyEvent runs
                // onCategoryRailKey before any row sees the key, and returning true consumes it.
                // If selectedCategoryKey has no requester in the map, focusRestorer falls back to
                // FocusRequester.Default.
                LazyColumn(
                    modifier = Modifier
                        .then(if (initialFocusRequester != null) Modifier.focusRequester(initialFocusRequester) else Modifier)
                        // Focus returns to the selected category when the rail is re-entered.
                        .focusRestorer(categoryRequesters[selectedCategoryKey] ?: FocusRequester.Default)
                        .focusGroup()
                        .onPreviewKeyEvent(onCategoryRailKey),
                    state = categoryListState,
                    content = categoryRail,
                )
            }
            // Fixed gap between the rail and the content pane; the content pane takes the
            // remaining width through weight(1f).
            Spacer(Modifier.width(20.dp))
            // The checks run in order: no categories at all wins over an empty category. With
            // categories [A, B] and no items for A, the second message appears instead of the
            // grid.
            if (categories.isEmpty()) {
                Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    UltraText("Nenhuma categoria dispon\u00edvel.", fontSize = 15, color = UltraColors.muted)
                }
            } else if (itemsState.value.isEmpty()) {
                Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    UltraText("Nenhum conte\u00fado nesta categoria.", fontSize = 15, color = UltraColors.muted)
                }
            } else {
                // GridCells.Fixed requires columns greater than zero, so a caller passing 0 fails
                // here rather than drawing an empty grid.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    state = gridState,
                    content = categoryGrid,
                )
            }
        }
    } else {
        // Narrow layout has no rail, so the onCategoryRailKey handler and the category-empty
        // message are not used. Focus entry and restore attach directly to the grid instead.
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 8.dp)) {
            UltraText(title.uppercase(Locale.ROOT), fontSize = 22, bold = true)
            Spacer(Modifier.height(8.dp))
            // Only the item list is checked here, so an empty categories list with items present
            // still shows the grid.
            if (itemsState.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    UltraText("Nenhum conte\u00fado nesta se\u00e7\u00e3o.", fontSize = 15, color = UltraColors.muted)
                }
            } else {
                // focusRestorer sends re-entering focus to gridRestoreRequester, the same
                // requester the caller uses for the entry item.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier
                        .fillMaxSize()
                        .then(if (initialFocusRequester != null) Modifier.focusRequester(initialFocusRequester) else Modifier)
                        .focusRestorer(gridRestoreRequester),
                    state = gridState,
                    content = sectionGrid,
                )
            }
        }
    }
    // Locked adult content waits here until the PIN is confirmed or the dialog is dismissed.
    if (pendingAdultCategory.value != null || pendingAdultItem.value != null) {
        // The first lambda only clears both pending values. The second applies whatever is pending
        // and then clears it.
        AdultPinDialog(
            adultAccessManager,
            {
                pendingAdultCategory.value = null
                pendingAdultItem.value = null
            },
            {
                // The pending values are read before they are nulled; reversing these lines would
                // make both lets no-ops. A confirmed category only updates selectedCategory;
                // itemsState is not written here.
                pendingAdultCategory.value?.let { selectedCategory.value = it.id }
                pendingAdultItem.value?.let(onSelect)
                // Both holders are cleared together so the dialog condition above turns false and
                // the dialog leaves on the next recomposition.
                pendingAdultCategory.value = null
                pendingAdultItem.value = null
            },
        )
    }
}
