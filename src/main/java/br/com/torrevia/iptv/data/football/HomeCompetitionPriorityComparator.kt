/*
 * Orders competitions by ascending priority using compareValues. Equal priorities return zero, so
 * ties need a wrapping comparator to break them.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballCompetitionDto

/** Ordena as competições pela prioridade. */
class HomeCompetitionPriorityComparator : Comparator<FootballCompetitionDto> {
    override fun compare(a: FootballCompetitionDto, b: FootballCompetitionDto): Int =
        compareValues(a.priority, b.priority)
}
