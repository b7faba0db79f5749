/*
 * Fetches missing ratings for catalog items near the visible grid positions and writes the results
 * back into the shared item list. ratingRequested remembers every key already asked for, so each
 * item is requested at most once for as long as that set lives.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.delay

internal class RatingEnrichmentLoader(
    private val catalog: CatalogRepository,
    private val itemsForCategory: MutableState<List<CatalogItemEntity>>,
    private val ratingRequested: MutableSet<String>,
) : suspend (List<Int>) -> Unit {
    override suspend fun invoke(visibleIndexes: List<Int>) {
        if (visibleIndexes.isEmpty()) return
        delay(900)
        val first = (visibleIndexes.minOrNull() ?: 0).coerceAtLeast(0)
        val last = (visibleIndexes.maxOrNull() ?: first).coerceAtMost(itemsForCategory.value.lastIndex)
        // Widen the visible range a little and request at most 8 ratings per pass.
        val start = (first - 2).coerceAtLeast(0)
        // With visible indexes 3..7 and ten items, the window becomes 1..9, because last + 4 = 11
        // is capped at lastIndex 9.
        val end = (last + 4).coerceAtMost(itemsForCategory.value.lastIndex)
        // This also covers an empty list, where lastIndex is -1.
        if (start > end) return
        // The sequence is lazy, so take(8) stops the filter early, and items after the eighth
        // match are not marked as requested.
        val pending = itemsForCategory.value.subList(start, end + 1).asSequence()
            .filter { item -> ratingRequested.needsRating(item) }
            .take(8)
            .toList()
        if (pending.isEmpty()) return
        val ratings = catalog.enrichRatings(pending)
        if (ratings.isNotEmpty()) {
            var current = itemsForCategory.value
            // Items are matched by key, and items with no returned rating stay as they were.
            current = current.map { item ->
                ratings[item.key]?.let { item.copy(rating = it) } ?: item
            }
            itemsForCategory.value = current
        }
    }

    // A rating counts as present only if it matches the pattern and lies in (0, 10].
    private fun MutableSet<String>.needsRating(item: CatalogItemEntity): Boolean {
        val raw = item.rating.trim().replace(',', '.')
        val hasDecimalRating = raw.matches(CATALOG_RATING_PATTERN) &&
            (raw.toDoubleOrNull() ?: 0.0).let { it > 0.0 && it <= 10.0 }
        // add runs only when a rating is missing and returns false for a key already in the set;
        // the key stays there even if enrichRatings returns nothing for it.
        return !hasDecimalRating && add(item.key)
    }
}
