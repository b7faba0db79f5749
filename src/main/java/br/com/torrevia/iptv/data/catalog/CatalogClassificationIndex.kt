/*
 * Fills in missing metadata for movie and series catalog rows from a tab-separated table, then
 * computes their special flags. Both public constructors build an anime reference and a metadata
 * map keyed by type, title and year. The asset constructor reads both from bundled TSV files, and
 * the other takes the lines directly. classify looks up the row's entry and fills only blank
 * fields from it. It then passes the enriched values to CatalogClassification.classify and stamps
 * classificationVersion 1.
 */
package br.com.torrevia.iptv.data.catalog

import android.content.Context
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import java.io.IOException

internal class CatalogClassificationIndex private constructor(
    private val reference: CatalogClassification.AnimeReference,
    private val metadata: Map<String, Metadata>
) {
    /**
     * Throws IOException if either asset cannot be opened or read; use closes each reader even
     * when parsing fails.
     */
    @Throws(IOException::class)
    constructor(context: Context) : this(
        context.assets.open("catalog/anime_reference.tsv").bufferedReader().use {
            CatalogClassification.AnimeReference(it.lineSequence())
        },
        context.assets.open("catalog/catalog_metadata.tsv").bufferedReader().use {
            parseMetadata(it.lineSequence())
        }
    )

    constructor(referenceLines: Sequence<String>, metadataLines: Sequence<String>) :
        this(CatalogClassification.AnimeReference(referenceLines), parseMetadata(metadataLines))

    fun classify(row: CatalogItemEntity, categoryName: String): CatalogItemEntity {
        // A prefixed type such as "__sync_movie" is classified as "movie", while the returned row
        // keeps its original type.
        val type = row.type.removePrefix("__sync_")
        if (type !in setOf("movie", "series")) return row
        // A positive release year wins; zero or a negative value falls back to a year read from
        // the title.
        val year = CatalogClassification.year(row.releaseYear).takeIf { it > 0 }
            ?: CatalogClassification.year(row.title)
        // Keys take the form type:baseTitle:year, such as series:X:2010. They match only if the
        // table's title column already holds the base form.
        val base = CatalogClassification.baseTitle(row.title)
        // Series may also be listed without a year (year 0)
        val enrichment = metadata["$type:$base:$year"] ?: metadata["$type:$base:0"].takeIf { type == "series" }
        // Existing non-blank values always win, and with no entry the fields stay as they were.
        val enriched = row.copy(
            originalTitle = row.originalTitle.ifBlank { enrichment?.original.orEmpty() },
            genre = row.genre.ifBlank { enrichment?.genre.orEmpty() },
            productionCountries = row.productionCountries.ifBlank { enrichment?.countries.orEmpty() }
        )
        // The raw title goes into Evidence alongside the enriched fields, and verifiedAnime is
        // false when no entry matched.
        return enriched.copy(
            specialFlags = CatalogClassification.classify(
                CatalogClassification.Evidence(
                    type = type,
                    title = row.title,
                    category = categoryName,
                    originalTitle = enriched.originalTitle,
                    genre = enriched.genre,
                    countries = enriched.productionCountries,
                    year = year,
                    verifiedAnime = enrichment?.verifiedAnime == true
                ),
                reference
            ).flags,
            classificationVersion = 1
        )
    }

    private data class Metadata(
        val original: String,
        val genre: String,
        val countries: String,
        val verifiedAnime: Boolean
    )

    companion object {
        // Line format: type \t title \t year \t original \t genre \t countries [\t verifiedAnime]
        private fun parseMetadata(lines: Sequence<String>) = lines
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .mapNotNull {
                val columns = it.split('\t')
                // Lines with fewer than six columns are dropped. The seventh column counts as
                // verified only when it is exactly "1". With duplicate keys, toMap keeps the last
                // one.
                if (columns.size < 6) return@mapNotNull null
                "${columns[0]}:${columns[1]}:${columns[2]}" to Metadata(
                    columns[3], columns[4], columns[5], columns.getOrNull(6) == "1"
                )
            }.toMap()
    }
}
