/*
 * Orders competitions by ascending priority with compareValues; ties return 0, and
 * ThenByLabelComparator can break them.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto

private class PriorityComparator : Comparator<FootballCompetitionDto> {
    override fun compare(left: FootballCompetitionDto, right: FootballCompetitionDto): Int {
        return compareValues(left.priority, right.priority)
    }
}
