/*
 * Pairs a category with an integer overlap score that the comparators sort on.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CategoryEntity

data class GenreCategory(
    val category: CategoryEntity,
    val overlap: Int
)
