/*
 * Classifies movie and series entries into kids and anime bit flags from loose catalog metadata,
 * with a readable reason code for each decision. Title and category text is normalized by
 * stripping accents, punctuation and release suffixes. Anime detection can fall back to an
 * AnimeReference of hashed title, type and year keys loaded once from text lines. classify is the
 * entry point; normalize, baseTitle and hasPhrase are the shared text helpers it and
 * AnimeReference depend on.
 */
package br.com.torrevia.iptv.data.catalog

import java.text.Normalizer
import java.util.Locale

/**
 * Deterministic rules for VOD kind flags.
 */
object CatalogClassification {
    /**
     * KIDS and ANIME are separate bits, so a Decision's flags can be 0, 1, 2 or 3.
     */
    const val KIDS = 1
    const val ANIME = 2
    const val VERSION = 1

    /**
     * Raw, unnormalized metadata; a year of 0 means unknown and disables year-based reference
     * lookups for movies.
     */
    data class Evidence(
        val type: String,
        val title: String,
        val category: String = "",
        val originalTitle: String = "",
        val genre: String = "",
        val countries: String = "",
        val year: Int = 0,
        val sourceHints: String = "",
        val verifiedAnime: Boolean = false
    )

    /**
     * ambiguous can only be true when flags is 0.
     */
    data class Decision(
        val flags: Int,
        val ambiguous: Boolean,
        val reason: String
    )

    /**
     * Each tab-separated line is title, type and year, or a single precomputed numeric key; lines
     * with two columns or a non-numeric single column are dropped.
     */
    class AnimeReference(lines: Sequence<String>) {
        /**
         * Reference titles are hashed as given, so they must already be in baseTitle form for
         * matches to find them; the array is sorted because matches uses binarySearch.
         */
        private val keys = lines
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .flatMap { line ->
                val columns = line.split('\t')
                when {
                    columns.size == 1 ->
                        columns[0].toLongOrNull()?.let { listOf(it) }.orEmpty()
                    columns.size >= 3 && columns[0].isNotBlank() ->
                        buildList {
                            // An unparsable year becomes 0 rather than dropping the row.
                            add(referenceKey(columns[0], columns[1], (columns[2].toIntOrNull() ?: 0).toString()))
                            if (columns[1] == "series") {
                                // The extra wildcard key lets series match when the evidence has
                                // no year.
                                add(referenceKey(columns[0], columns[1], "*"))
                            }
                        }
                    else -> emptyList<Long>()
                }
            }
            .toList()
            .toLongArray()
            .also { it.sort() }

        /**
         * Tries the title and the original title, each reduced with baseTitle, and accepts a year
         * off by one: year 2010 checks 2009, 2010 and 2011.
         */
        fun matches(e: Evidence): Boolean {
            val titles = listOf(e.title, e.originalTitle).filter { it.isNotBlank() }
            if (titles.isEmpty()) return false
            return titles.any { raw ->
                val base = baseTitle(raw)
                if (e.year == 0) {
                    // With an unknown year, only series can match, via the wildcard key.
                    e.type == "series" && keys.binarySearch(referenceKey(base, e.type, "*")) >= 0
                } else {
                    ((e.year - 1)..(e.year + 1)).any { year ->
                        keys.binarySearch(referenceKey(base, e.type, year.toString())) >= 0
                    }
                }
            }
        }

        companion object {
            // 64-bit FNV-1a over "type|title|year".
            private fun referenceKey(title: String, type: String, year: String): Long {
                var hash = -0x340d631b7bdddcdbL
                for (byte in "$type|$title|$year".toByteArray()) {
                    hash = (hash xor (byte.toLong() and 0xff))
                    hash *= 0x100000001b3L
                }
                return hash
            }
        }
    }

    private val marks = Regex("\\p{Mn}+")
    private val separators = Regex("[^\\p{L}\\p{N}]+")
    /**
     * Cuts from a season marker to the end, so "Show S02E05 Finale" becomes "Show".
     */
    private val episodeSuffix = Regex(
        "\\s+(?:s|t)\\d{1,3}(?:e\\d{1,4})?\\b.*$",
        RegexOption.IGNORE_CASE
    )
    /**
     * Matches "(1999)" or "- 1999" only at the end of the text.
     */
    private val yearSuffix = Regex("\\s*(?:\\((?:19|20)\\d{2}\\)|[-–—]\\s*(?:19|20)\\d{2})\\s*$")
    private val qualitySuffix = Regex(
        "\\s*[\\[(](?:4k|uhd|hd|fhd|l|dub|dublado|leg|legendado)[\\])]\\s*$",
        RegexOption.IGNORE_CASE
    )
    private val releaseYear = Regex("(?:19|20)\\d{2}")

    // Words whose accented letter was lost in transcoding, e.g. "anima o".
    private val damagedAnimation = Regex("\\banima o\\b")
    private val damagedFamily = Regex("\\bfam lia\\b")
    private val damagedSeries = Regex("\\bs ries\\b")

    private val animationGenres = listOf("animacao", "animation", "animacion", "anime", "animes")
    private val animeMarkers = listOf("anime", "animes", "animacao japonesa", "japanese animation")

    private val animationCategories = listOf("animacao", "animation", "animacion")
    private val japaneseCountries = setOf("jp", "japan", "japao", "japon", "jap n", "日本")
    private val childGenres = listOf("kids", "kid", "children", "childrens", "infantil", "infantis")
    private val familyGenres = listOf("family", "familia", "familiar")
    private val childCategories = childGenres + listOf("crianca", "criancas", "preschool")
    private val familyCategories = listOf("family", "familia")

    /**
     * Output is lowercase ASCII-like words joined by single spaces, e.g. "Animação!" becomes
     * "animacao".
     */
    fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(marks, "")
            .lowercase(Locale.ROOT)
            .replace(separators, " ")
            .trim()
            .replace(damagedAnimation, "animacao")
            .replace(damagedFamily, "familia")
            .replace(damagedSeries, "series")

    private fun stripQuality(value: String): String {
        var base = value.trim()
        // Loops so stacked labels such as "Film [HD] (DUB)" are all removed.
        while (true) {
            val next = base.replace(qualitySuffix, "").trim()
            if (next == base) return base
            base = next
        }
    }

    /** Canonical grouping value: title without quality labels, episode and year suffixes. */
    fun baseTitle(value: String): String =
        normalize(stripQuality(value)
            .replace(episodeSuffix, "")
            .let(::stripQuality)
            .replace(yearSuffix, ""))

    /** A trailing year suffix wins over other years in the title. */
    fun year(value: String): Int =
        yearSuffix.find(stripQuality(value))?.value?.let(releaseYear::find)?.value?.toIntOrNull()
            ?: releaseYear.find(stripQuality(value))?.value?.toIntOrNull()
            ?: 0

    /**
     * Whole-word match on normalized text: "animacao" is found in "desenho animacao" but not in
     * "animacaox".
     */
    fun hasPhrase(value: String, phrase: String): Boolean =
        " $value ".contains(" $phrase ")

    fun classify(e: Evidence, reference: AnimeReference): Decision {
        if (e.type != "movie" && e.type != "series") {
            return Decision(0, false, "not_vod")
        }

        val genre = normalize(e.genre)
        val category = normalize(e.category)
        val metadata = "$category ${normalize(e.sourceHints)}"
        val countries = normalize(e.countries)

        val animationMetadata = animationGenres.any { hasPhrase(genre, it) }
        val animeCategory = animeMarkers.any { hasPhrase(metadata, it) }
        val animationCategory = animationCategories.any { hasPhrase(category, it) }
        // The whole normalized country string must match, so a list like "Japan, USA" is neither
        // blank nor Japanese, which rules out anime.
        val japaneseAnimationMetadata = countries in japaneseCountries
        // Anime hints in category or source hints count only when no genre is given.
        val trustedExternalAnime = genre.isBlank() && (animeCategory || animationCategory)

        val sameTitleAnime = (animationMetadata || trustedExternalAnime) && reference.matches(e)
        val declaredAnime = animeMarkers.any { hasPhrase(genre, it) }
        // Checks only for hiragana or katakana characters; kanji alone does not count.
        val japaneseTitle = e.originalTitle.any { it.code in 0x3040..0x30ff }
        // Anime requires an unknown or Japanese country of origin.
        val isAnime = (countries.isBlank() || japaneseAnimationMetadata) && (
            (animationMetadata && e.verifiedAnime) || declaredAnime ||
                (animationMetadata && japaneseAnimationMetadata && japaneseTitle) ||
                sameTitleAnime
            )

        val kids = childGenres.any { hasPhrase(genre, it) }
        val family = familyGenres.any { hasPhrase(genre, it) }
        val childCategory = childCategories.any { hasPhrase(metadata, it) }
        val familyCategory = familyCategories.any { hasPhrase(metadata, it) }
        // Child hints come from category plus source hints, animation only from category; e.g.
        // category "Infantil Animação" sets both.
        val ambiguousAnimatedChildCategory = childCategory && animationCategory
        // A kids genre always counts; the other kids signals only count for non-anime titles.
        val isKidsFriendly = kids || !isAnime && (family || familyCategory || childCategory && !ambiguousAnimatedChildCategory && !animeCategory)

        val flags = (if (isAnime) ANIME else 0) or (if (isKidsFriendly) KIDS else 0)
        // Category "Animação" with genre "Comedy" and no reference match yields flags 0, ambiguous
        // true.
        val ambiguous = flags == 0 && (animationMetadata || animeCategory || animationCategory || ambiguousAnimatedChildCategory)
        // Anime reasons take priority over kids reasons when both flags are set, checked in the
        // same order as the isAnime conditions.
        val reason = when {
            isAnime && animationMetadata && e.verifiedAnime -> "verified_origin_and_animation"
            isAnime && animationMetadata && japaneseAnimationMetadata && japaneseTitle -> "original_title_genre_and_country"
            isAnime && declaredAnime -> "declared_anime_genre"
            isAnime -> "verified_anime_reference"
            isKidsFriendly && kids -> "children_genre"
            isKidsFriendly && family -> "family_genre"
            isKidsFriendly -> "children_category"
            ambiguous -> "insufficient_metadata"
            else -> "normal"
        }
        return Decision(flags, ambiguous, reason)
    }
}
