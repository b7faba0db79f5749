/*
 * Holds the reply to a preview frame upload: success, duplicate and paused flags, the frame's
 * index and URL, and an optional manifest.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class DistributedPreviewUploadResponse(
    val ok: Boolean = false,
    val duplicate: Boolean = false,
    val paused: Boolean = false,
    val message: String = "",
    @Json(name = "frame_index") val frameIndex: Int = -1,
    @Json(name = "frame_url") val frameUrl: String = "",
    val manifest: SeekPreviewManifestDto? = null
)
