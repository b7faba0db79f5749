/*
 * Orders EpgEntity values by startMs ascending, earliest first; any other type throws
 * ClassCastException on compare.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.EpgEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

class StartMsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as EpgEntity).startMs, (b as EpgEntity).startMs)
}
