/*
 * Defers to the wrapped comparator and, only when it returns zero, puts Scored values with higher
 * overlap first; other types throw ClassCastException.
 */
package br.com.torrevia.iptv.data.catalog

import java.util.Comparator

import kotlin.comparisons.compareValues

class OverlapThenByDescendingComparator<T>(
    private val thenByDescending: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val prior = thenByDescending.compare(a, b)
        if (prior != 0) return prior
        return compareValues((b as Scored).overlap, (a as Scored).overlap)
    }
}
