/*
 * Turns featured platform entries into catalog cards, matching each entry's category by id first
 * and then by case-insensitive name, and dropping entries with no category id or with adult text
 * or an adult category.
 */
package br.com.torrevia.iptv.feature.home

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import br.com.torrevia.iptv.core.model.HomeFeaturedItem
import br.com.torrevia.iptv.core.parental.AdultContentPolicy

object HomePlatformPolicy {
    fun cards(
        platforms: List<HomeFeaturedItem>,
        categories: List<CategoryEntity>,
    ): List<CatalogItemEntity> {
        return platforms.mapNotNull { item ->
            val category = categories.firstOrNull { it.id == item.categoryId }
                ?: categories.firstOrNull { it.name.equals(item.categoryName, ignoreCase = true) }
            // Falls back to the entry's own categoryId, so an entry with no matching category
            // still yields a card if that id isn't blank.
            val resolvedCategoryId = category?.id ?: item.categoryId
            // The title and category name are checked even when nothing matched, while the
            // category-level check needs a resolved category.
            if (
                resolvedCategoryId.isBlank() ||
                AdultContentPolicy.isAdultText(item.categoryName) ||
                AdultContentPolicy.isAdultText(item.title) ||
                (category != null && AdultContentPolicy.isAdult(category))
            ) {
                return@mapNotNull null
            }
            CatalogItemEntity(
                key = "platform:${item.contentId}",
                id = item.contentId,
                type = "platform",
                categoryId = resolvedCategoryId,
                title = item.title,
                poster = item.poster,
                backdrop = item.backdrop,
            )
        }
    }
}
