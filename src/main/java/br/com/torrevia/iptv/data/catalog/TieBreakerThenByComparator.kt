/*
 * Applies the wrapped comparator first and, only on a tie, orders Scored values by tieBreaker
 * ascending, smallest first, unlike the descending score comparators.
 */
package br.com.torrevia.iptv.data.catalog

import java.util.Comparator

import kotlin.comparisons.compareValues

class TieBreakerThenByComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val prior = thenBy.compare(a, b)
        if (prior != 0) return prior
        return compareValues((a as Scored).tieBreaker, (b as Scored).tieBreaker)
    }
}
