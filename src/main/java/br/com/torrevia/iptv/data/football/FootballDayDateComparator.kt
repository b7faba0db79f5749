/*
 * Orders football days by ascending date; compareValues puts null dates first.
 */
package br.com.torrevia.iptv.data.football

class FootballDayDateComparator : Comparator<FootballDayUi> {
    override fun compare(a: FootballDayUi, b: FootballDayUi): Int = compareValues(a.date, b.date)
}
