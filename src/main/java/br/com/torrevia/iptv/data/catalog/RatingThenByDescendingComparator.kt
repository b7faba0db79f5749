/*
 * Uses the wrapped comparator first and, only when it returns zero, orders Scored values by
 * rating, highest first; other types throw.
 */
package br.com.torrevia.iptv.data.catalog

import java.util.Comparator

import kotlin.comparisons.compareValues

class RatingThenByDescendingComparator<T>(private val thenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val prior = thenByDescending.compare(a, b)
        if (prior != 0) return prior
        return compareValues((b as Scored).rating, (a as Scored).rating)
    }
}
