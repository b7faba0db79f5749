package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballMatchDto

/** Desempata pelo id do jogo quando o comparador base empata. */
class MapMatchesInstantThenIdComparator(
    private val base: Comparator<FootballMatchDto>,
) : Comparator<FootballMatchDto> {
    /**
     * The id gives matches that tie on the base order a repeatable order; equal ids still tie.
     */
    override fun compare(a: FootballMatchDto, b: FootballMatchDto): Int {
        val previous = base.compare(a, b)
        if (previous != 0) return previous
        return compareValues(a.id, b.id)
    }
}
