/*
 * Holds a seek-preview reply with an ok flag, status, message, retry delay and a manifest that is
 * null by default; retryAfterMs defaults to 10_000.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class SeekPreviewResponse(
    val ok: Boolean = false,
    val status: String = "",
    val message: String = "",
    @Json(name = "retry_after_ms") val retryAfterMs: Long = 10_000,
    val manifest: SeekPreviewManifestDto? = null
)
