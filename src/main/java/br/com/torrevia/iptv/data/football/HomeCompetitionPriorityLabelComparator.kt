/*
 * Wraps a base comparator and orders competitions by label only when the base returns zero, so
 * equal-priority items still get a stable order.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto

/** Desempata pelo rótulo quando o comparador base empata. */
class HomeCompetitionPriorityLabelComparator(
    private val base: Comparator<FootballCompetitionDto>,
) : Comparator<FootballCompetitionDto> {
    override fun compare(a: FootballCompetitionDto, b: FootballCompetitionDto): Int {
        val previous = base.compare(a, b)
        // Any non-zero base result wins outright, and the label is not consulted.
        if (previous != 0) return previous
        return compareValues(a.label, b.label)
    }
}
