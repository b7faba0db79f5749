/*
 * Writes the classification fields of each classified catalog item back to the database by its
 * key, making one DAO update per item in list order; an empty list does nothing.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity

suspend fun XtreamCatalogClient.updateClassifications(classified: List<CatalogItemEntity>) {
        classified.forEach {
            db.catalogDao().updateClassification(
                it.key,
                it.updatedAt,
                it.originalTitle,
                it.genre,
                it.productionCountries,
                it.specialFlags,
                it.classificationVersion
            )
        }
    }
