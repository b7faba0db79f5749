/*
 * Works through the staged types in list order.
 */
package br.com.torrevia.iptv.data.catalog

internal suspend fun XtreamCatalogClient.syncAllPromoteTypes(
    staged: kotlin.collections.ArrayList<XtreamCatalogClient.StagedCatalogType>,
) {
    // Replaces each type's categories and items with the staged copy.
    staged.forEach { type ->
        db.categoryDao().clear(type.type)
        // An empty staged list skips the write, so the cleared type keeps no categories.
        if (type.categories.isNotEmpty()) {
            db.categoryDao().upsertAll(type.categories)
        }
        // Old rows are cleared before staged rows move under the real type name.
        db.catalogDao().clearType(type.type)
        db.catalogDao().promoteType(type.stagingType, type.type)
    }
}
