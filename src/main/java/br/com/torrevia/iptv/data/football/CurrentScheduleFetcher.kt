/*
 * Asks the repository for the schedule of the month given at construction, always passing
 * forceRefresh = true.
 */
package br.com.torrevia.iptv.data.football

internal class CurrentScheduleFetcher(
    private val repository: FootballRepository,
    private val currentMonth: String,
) {
    suspend fun fetch(): Result<FootballCalendarUi> = repository.schedule(currentMonth, forceRefresh = true)
}
