/*
 * Collapses catalog rows that describe the same movie release into one row per group, keeping
 * first-seen group order and preferring a version whose title lacks an edition tag such as (HD) or
 * [Dub].
 */
package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.database.CatalogItemEntity

import kotlin.text.Regex
import kotlin.text.RegexOption

object KidsMovieDeduplication {
    private val editionSuffix = Regex(
        """\s*[\[(](?:4k|uhd|hd|fhd|l|dub|dublado|leg|legendado)[\])]\s*$""",
        RegexOption.IGNORE_CASE
    )

    fun unique(rows: List<CatalogItemEntity>): List<CatalogItemEntity> =
        rows.groupBy { row ->
            val title = CatalogClassification.baseTitle(row.title)
            val release = row.releaseYear.toIntOrNull()?.takeIf { it > 0 }
                ?: CatalogClassification.year(row.title)
            val original = CatalogClassification.baseTitle(row.originalTitle).ifBlank { title }
            // Without a title or a year, the row groups by its own key; otherwise it groups by a
            // key such as "Title|2010|Title".
            if (title.isBlank() || release == 0) row.key else "$title|$release|$original"
        }.map { (_, versions) ->
            // Prefers the first version without an edition suffix, otherwise the first one.
            versions.firstOrNull { !editionSuffix.containsMatchIn(it.title) } ?: versions.first()
        }
}
