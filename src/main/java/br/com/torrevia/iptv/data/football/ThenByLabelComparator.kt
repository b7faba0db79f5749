/*
 * Wraps another competition comparator and breaks its ties by label: two competitions with equal
 * priority under PriorityComparator are then ordered by label's natural order.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto

private class ThenByLabelComparator(
    private val primary: Comparator<FootballCompetitionDto>,
) : Comparator<FootballCompetitionDto> {
    override fun compare(left: FootballCompetitionDto, right: FootballCompetitionDto): Int {
        val comparison = primary.compare(left, right)
        if (comparison != 0) return comparison
        return compareValues(left.label, right.label)
    }
}
