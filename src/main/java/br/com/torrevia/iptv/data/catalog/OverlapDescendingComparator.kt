/*
 * Orders GenreCategory values by overlap, highest first, by swapping the operands; any other type
 * throws ClassCastException.
 */
package br.com.torrevia.iptv.data.catalog

import java.util.Comparator

import kotlin.comparisons.compareValues

class OverlapDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as GenreCategory).overlap, (a as GenreCategory).overlap)
}
