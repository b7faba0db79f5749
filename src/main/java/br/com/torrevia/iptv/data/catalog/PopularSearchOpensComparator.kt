package br.com.torrevia.iptv.data.catalog

import br.com.torrevia.iptv.core.network.SearchPopularItemDto

/**
 * Orders popular search items by opens count, highest first, because b's count is compared against
 * a's.
 */
internal class PopularSearchOpensComparator<T> : Comparator<SearchPopularItemDto> {
    override fun compare(a: SearchPopularItemDto, b: SearchPopularItemDto): Int {
        return compareValues(b.opens, a.opens)
    }
}
