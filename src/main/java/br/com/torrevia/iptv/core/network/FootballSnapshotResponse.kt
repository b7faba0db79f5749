/*
 * Holds one decoded football snapshot: the competitions list, a home section, one schedule plus
 * schedules, calendars and standings keyed by string, and freshness fields such as stale and cache
 * age.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class FootballSnapshotResponse(
    val ok: Boolean = false,
    val version: String = "",
    val month: String = "",
    val competitions: List<FootballCompetitionDto> = emptyList(),
    val home: FootballHomeResponse = FootballHomeResponse(),
    val schedule: FootballCalendarResponse = FootballCalendarResponse(),
    val schedules: Map<String, FootballCalendarResponse> = emptyMap(),
    val calendars: Map<String, FootballCalendarResponse> = emptyMap(),
    val standings: Map<String, FootballStandingsResponse> = emptyMap(),
    @Json(name = "generated_at") val generatedAt: String = "",
    val stale: Boolean = false,
    @Json(name = "cache_age_seconds") val cacheAgeSeconds: Long = 0,
    val message: String = ""
)
