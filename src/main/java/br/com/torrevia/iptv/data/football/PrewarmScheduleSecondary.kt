/*
 * Loads a month's schedule through the repository, leaving forceRefresh at its default.
 */
package br.com.torrevia.iptv.data.football

internal suspend fun FootballRepository.prewarmScheduleSecondary(month: String): Result<FootballCalendarUi> =
    schedule(month)
