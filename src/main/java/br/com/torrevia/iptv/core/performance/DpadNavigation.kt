package br.com.torrevia.iptv.core.performance

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

/**
 * D-pad focus helpers for lists and poster grids.
 */
object DpadNavigation {

    /**
     * Computes the Up/Down focus target in a grid from the flat index and the column count.
     * Returns the flat index to move focus to, or null when the move leaves the grid.
     * Moving down from a row above the last one jumps to the last item when the direct
     * target is past the end.
     */
    fun verticalTarget(currentIndex: Int, itemCount: Int, columns: Int, rowDelta: Int): Int? {
        // Empty grids, non-positive column counts, out-of-range indexes and zero moves all yield
        // null.
        if (itemCount <= 0 || columns <= 0 || currentIndex !in 0 until itemCount || rowDelta == 0) return null
        val target = currentIndex + rowDelta * columns
        return when {
            target in 0 until itemCount -> target
            // Only a short last row triggers the jump: with 10 items and 4 columns, Down from 6
            // gives 10, which is past the end, so focus goes to 9. Down from 9, already on the
            // last row, returns null.
            rowDelta > 0 && currentIndex / columns < (itemCount - 1) / columns -> itemCount - 1
            else -> null
        }
    }

    /**
     * Computes the Left/Right focus target in a row, or null when the move leaves the row.
     */
    fun linearTarget(currentIndex: Int, itemCount: Int, delta: Int): Int? {
        if (itemCount <= 0 || currentIndex !in 0 until itemCount || delta == 0) return null
        val target = currentIndex + delta
        return if (target in 0 until itemCount) target else null
    }

    /**
     * Brings the list item into view and requests focus for it, retrying for up to four
     * frames while the item is not yet laid out.
     */
    suspend fun focusListItem(state: LazyListState, index: Int, requester: FocusRequester?) {
        if (index < 0 || requester == null) return
        revealListItem(state, index)
        // The first request succeeds if the item is already composed; the frame loop covers an
        // item that scrolling has just brought in.
        if (requester.requestFocus(FocusDirection.Enter)) return
        repeat(4) {
            withFrameNanos { }
            if (requester.requestFocus(FocusDirection.Enter)) return
        }
    }

    /** Scrolls a LazyList item into view without animation. */
    suspend fun revealListItem(state: LazyListState, index: Int) {
        val layout = state.layoutInfo
        val target = layout.visibleItemsInfo.firstOrNull { it.index == index }
        if (target == null) {
            // An off-screen item has no offset to measure, so jump to it instead; the frame wait
            // lets the new layout settle before focus is requested.
            state.scrollToItem(index)
            withFrameNanos { }
            return
        }
        val delta = revealDelta(
            target.offset,
            target.size,
            layout.viewportStartOffset,
            layout.viewportEndOffset
        )
        if (delta != 0) state.scrollBy(delta.toFloat())
    }

    /** Scrolls a LazyGrid item into view vertically without animation. */
    suspend fun revealGridItem(state: LazyGridState, index: Int) {
        val layout = state.layoutInfo
        val target = layout.visibleItemsInfo.firstOrNull { it.index == index }
        if (target == null) {
            state.scrollToItem(index)
            withFrameNanos { }
            return
        }
        val delta = revealDelta(
            target.offset.y,
            target.size.height,
            layout.viewportStartOffset,
            layout.viewportEndOffset
        )
        if (delta != 0) state.scrollBy(delta.toFloat())
    }

    /**
     * Brings the grid item into view and requests focus for it, retrying for up to four
     * frames while the item is not yet laid out.
     */
    suspend fun focusGridItem(state: LazyGridState, index: Int, requester: FocusRequester?) {
        if (index < 0 || requester == null) return
        revealGridItem(state, index)
        if (requester.requestFocus(FocusDirection.Enter)) return
        repeat(4) {
            withFrameNanos { }
            if (requester.requestFocus(FocusDirection.Enter)) return
        }
    }

    /**
     * Scroll distance needed to bring an item into the viewport; 0 when it is already fully
     * visible or when it is larger than the viewport and already covers it.
     */
    fun revealDelta(offset: Int, size: Int, start: Int, end: Int): Int {
        if (offset >= start && offset + size <= end) return 0
        // An item larger than the viewport that already spans it stays in place and is not snapped
        // to an edge.
        if (size > end - start && offset <= start && offset + size >= end) return 0
        return when {
            // Align the overflowing edge: with viewport 0..1000, offset 950 and size 100 give 50;
            // offset -30 gives -30.
            offset < start -> offset - start
            else -> offset + size - end
        }
    }

    /** Poster grid column count for the given screen width in dp. */
    fun posterColumns(screenWidthDp: Int): Int = when {
        // 1250 dp and up gets 6 columns, 850 to 1249 gets 5.
        screenWidthDp >= 1250 -> 6
        screenWidthDp >= 850 -> 5
        else -> 4
    }
}
