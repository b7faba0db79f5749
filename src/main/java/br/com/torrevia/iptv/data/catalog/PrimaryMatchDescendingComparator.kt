/*
 * Puts Scored values with primaryMatch true before false, since Boolean ranks false below true and
 * the operands are swapped.
 */
package br.com.torrevia.iptv.data.catalog

import java.util.Comparator

import kotlin.comparisons.compareValues

class PrimaryMatchDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Scored).primaryMatch, (a as Scored).primaryMatch)
}
