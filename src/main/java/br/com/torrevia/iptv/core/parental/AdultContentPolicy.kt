/*
 * Flags categories and catalog items as adult by matching their names or titles against a keyword
 * list after stripping accents, lowercasing and trimming. Literal markers match anywhere. Tokens
 * of up to three characters must stand alone between non-alphanumerics, and longer tokens match as
 * plain substrings.
 */
package br.com.torrevia.iptv.core.parental

import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.database.CategoryEntity
import java.text.Normalizer

object AdultContentPolicy {
    private val combiningMarks = Regex("""\p{Mn}+""")

    private val adultTokens = listOf(
        "adult", "adulto", "adultos", "xxx", "18+", "+18", "🔞", "porn", "porno",
        "pornografia", "erotic", "erotico", "erotica", "sex", "sexo", "sexual",
        "playboy", "onlyfans", "only fans", "hot adult",
    ).map { it.normalize() }

    private val literalTokens = adultTokens.filter { it == "18+" || it == "+18" || it == "🔞" }.toSet()
    private val shortTokenPatterns = adultTokens
        .filter { it.length <= 3 && it !in literalTokens }
        .associateWith { Regex("""(^|[^a-z0-9])${Regex.escape(it)}([^a-z0-9]|$)""") }
    private val longTokens = adultTokens.filter { it.length > 3 && it !in literalTokens }

    fun isAdult(category: CategoryEntity): Boolean =
        isAdultText(category.name)

    /**
     * Either the category name or the title matching is enough; the default empty name never
     * matches.
     */
    fun isAdult(item: CatalogItemEntity, categoryName: String = ""): Boolean =
        isAdultText(categoryName) || isAdultText(item.title)

    fun isAdultText(value: String?): Boolean {
        if (value.isNullOrBlank()) return false
        val text = value.normalize()
        return literalTokens.any(text::contains) ||
            shortTokenPatterns.any { (_, pattern) -> pattern.containsMatchIn(text) } ||
            longTokens.any(text::contains)
    }

    private fun String.normalize(): String =
        Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace(combiningMarks, "")
            .lowercase()
            .trim()
}
