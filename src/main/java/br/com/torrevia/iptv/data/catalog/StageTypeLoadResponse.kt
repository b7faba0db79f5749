/*
 * Reads one catalog item from the JSON stream, numbers it by provider position and, unless the
 * type is live, classifies it using its category's name. Each item is added to a shared batch, its
 * category recorded, and the shared counter advanced. Full batches are written to the database.
 * Any items left under 200 stay in the batch.
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import com.squareup.moshi.JsonReader
import kotlin.jvm.internal.Ref

internal suspend fun XtreamCatalogClient.stageTypeLoadResponse(
    reader: JsonReader,
    stagingType: String,
    syncStartedAt: Long,
    count: Ref.IntRef,
    type: String,
    batch: kotlin.collections.ArrayList<CatalogItemEntity>,
    discoveredCategories: kotlin.collections.LinkedHashSet<String>,
    onItemCount: suspend (Int) -> Unit,
    categoryNames: kotlin.collections.Map<String, String>,
) {
    val item = readCatalogItem(reader, stagingType, syncStartedAt)
        ?.copy(providerOrder = count.element + 1)
        ?.let { entity ->
            if (type == "live") {
                entity
            } else {
                classificationIndex.classify(entity, categoryNames[entity.categoryId].orEmpty())
            }
        }
    if (item != null) {
        batch += item
        // Blank and "0" category ids are not collected.
        if (item.categoryId.isNotBlank() && item.categoryId != "0") {
            discoveredCategories += item.categoryId
        }
        count.element++
        if (batch.size >= 200) {
            // The batch is copied before it is cleared.
            db.catalogDao().upsertAll(batch.toList())
            batch.clear()
        }
        // Reports at counts 1, 500, 1000 and so on.
        if (count.element % 500 == 0 || count.element == 1) {
            onItemCount(count.element)
        }
    }
}
