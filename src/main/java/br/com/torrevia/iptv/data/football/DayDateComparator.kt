package br.com.torrevia.iptv.data.football

/** Ordena os dias pela data. */
class DayDateComparator : Comparator<FootballDayUi> {
    /**
     * Ascending by date; compareValues puts a null before any value.
     */
    override fun compare(a: FootballDayUi, b: FootballDayUi): Int = compareValues(a.date, b.date)
}
