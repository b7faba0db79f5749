package br.com.torrevia.iptv.data.football

/**
 * Passes forceNetwork = true, unlike the secondary prewarms, which use the default.
 */
internal suspend fun FootballRepository.prewarmSnapshot(): Result<Unit> =
    snapshot(forceNetwork = true)
