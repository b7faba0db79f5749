/*
 * Breaks ties left by the wrapped comparator between GenreCategory values by comparing, in
 * ascending order, a hash of the fixed item's key joined to each category id. Tied categories
 * therefore get an order that depends on the item and the category ids, not on input order.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

class StableHashThenByComparator<T>(
    private val thenBy: Comparator<T>,
    private val repository: CatalogRepository,
    private val item: CatalogItemEntity
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val prior = thenBy.compare(a, b)
        if (prior != 0) return prior
        val categoryA = (a as GenreCategory).category
        val categoryB = (b as GenreCategory).category
        // For example, item key abc and category id 12 hash the string abc|12.
        return compareValues(
            repository.stablePositiveHash("${item.key}|${categoryA.id}"),
            repository.stablePositiveHash("${item.key}|${categoryB.id}")
        )
    }
}
