/*
 * Carries the seek-preview thumbnail manifest that Moshi parses, with sprite-sheet tile geometry,
 * frame timing and the distributed-frame readiness fields.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * The defaults describe a 5 by 5 grid of 320x180 tiles, so 25 tiles per sheet, with intervalMs at
 * 5000.
 */
data class SeekPreviewManifestDto(
    @Json(name = "interval_ms") val intervalMs: Long = 5_000L,
    @Json(name = "duration_ms") val durationMs: Long = 0L,
    @Json(name = "tile_width") val tileWidth: Int = 320,
    @Json(name = "tile_height") val tileHeight: Int = 180,
    val columns: Int = 5,
    val rows: Int = 5,
    @Json(name = "total_frames") val totalFrames: Int = 0,
    @Json(name = "sprite_urls") val spriteUrls: List<String> = emptyList(),
    @Json(name = "vtt_url") val vttUrl: String = "",
    val distributed: Boolean = false,
    @Json(name = "distributed_frame_base_url") val distributedFrameBaseUrl: String = "",
    @Json(name = "distributed_ready_frames") val distributedReadyFrames: List<Int> = emptyList(),
    @Json(name = "distributed_ready_count") val distributedReadyCount: Int = 0,
    @Json(name = "distributed_coverage_percent") val distributedCoveragePercent: Double = 0.0,
    val revision: Long = 0L,
)
