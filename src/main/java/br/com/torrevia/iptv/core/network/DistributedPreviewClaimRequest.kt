/*
 * Describes a preview claim request for one content item; Moshi @Json names give its snake_case
 * JSON keys.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Callers must supply contentType, contentId, durationMs and positionMs; other fields default to
 * empty, zero or "foreground".
 */
data class DistributedPreviewClaimRequest(
    @Json(name = "content_type") val contentType: String,
    @Json(name = "content_id") val contentId: String,
    @Json(name = "container_ext") val containerExt: String = "",
    @Json(name = "content_title") val contentTitle: String = "",
    @Json(name = "series_title") val seriesTitle: String = "",
    @Json(name = "season_number") val seasonNumber: Int = 0,
    @Json(name = "episode_number") val episodeNumber: Int = 0,
    @Json(name = "duration_ms") val durationMs: Long,
    @Json(name = "position_ms") val positionMs: Long,
    @Json(name = "claim_mode") val claimMode: String = "foreground"
)
