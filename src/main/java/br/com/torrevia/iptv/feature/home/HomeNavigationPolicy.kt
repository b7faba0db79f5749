/*
 * Computes vertical TV navigation for the home screen: the neighbouring visible row, and the
 * scroll offset that keeps a row on screen.
 */
package br.com.torrevia.iptv.feature.home

/**
 * Navegação vertical TV: sobe/desce linhas preparadas.
 */
object HomeNavigationPolicy {
    fun nextRow(current: Int, visibleRows: List<Int>, delta: Int): Int? {
        val index = visibleRows.indexOf(current)
        if (index < 0 || delta == 0) return null
        return visibleRows.getOrNull(index + delta)
    }

    fun scrollTarget(
        row: Int,
        top: Int,
        height: Int,
        scroll: Int,
        viewport: Int,
    ): Int {
        if (row == 0) return 0
        if (top < scroll) return top.coerceAtLeast(0)
        val itemBottom = top + height
        // With top 900, height 200, scroll 500 and viewport 400, the bottom of 1100 passes 900, so
        // the scroll becomes 700.
        if (itemBottom > scroll + viewport) return (itemBottom - viewport).coerceAtLeast(0)
        return scroll
    }
}
