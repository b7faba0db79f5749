package br.com.torrevia.iptv.data.football

/**
 * Passes forceRefresh = true, unlike the secondary prewarms, which use the default.
 */
internal suspend fun FootballRepository.prewarmSnapshot(): Result<Unit> =
    snapshot(forceRefresh = true)
