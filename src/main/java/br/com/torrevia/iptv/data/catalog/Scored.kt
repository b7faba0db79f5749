/*
 * Holds a catalog item together with the scores that the comparators rank it by.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity

data class Scored(
    val item: CatalogItemEntity,
    val overlap: Int,
    val primaryMatch: Boolean,
    val rating: Double,
    val tieBreaker: Int
)
