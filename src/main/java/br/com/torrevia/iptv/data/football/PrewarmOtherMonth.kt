/*
 * Reloads a month's schedule through the repository with forceRefresh set to true.
 */
package br.com.torrevia.iptv.data.football

internal suspend fun FootballRepository.prewarmOtherMonth(month: String): Result<FootballCalendarUi> =
    schedule(month, forceRefresh = true)
