/*
 * Carries the reply to a distributed preview claim: need, busy and paused flags, a lease token,
 * frame index and timestamp, timing hints and an optional coverage manifest. @Json maps snake_case
 * keys, and every property has a default.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class DistributedPreviewClaimResponse(
    val ok: Boolean = false,
    val enabled: Boolean = true,
    val needed: Boolean = false,
    @Json(name = "already_ready") val alreadyReady: Boolean = false,
    val busy: Boolean = false,
    val paused: Boolean = false,
    val message: String = "",
    @Json(name = "lease_token") val leaseToken: String = "",
    @Json(name = "frame_index") val frameIndex: Int = -1,
    @Json(name = "timestamp_ms") val timestampMs: Long = 0L,
    @Json(name = "interval_ms") val intervalMs: Long = 5_000L,
    val complete: Boolean = false,
    @Json(name = "retry_after_ms") val retryAfterMs: Long = 5_000L,
    val coverage: SeekPreviewManifestDto? = null
)
