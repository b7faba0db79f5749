/*
 * Top-level overview payload. Defaults let any key be absent, and ok decides whether load accepts
 * it.
 */
package br.com.torrevia.iptv.data.f1

import com.squareup.moshi.Json

data class F1Response(
    val ok: Boolean = false,
    @Json(name = "background_url") val backgroundUrl: String = "",
    val enabled: Boolean = false,
    val data: F1Data? = null,
    @Json(name = "channel_links") val channels: List<F1Channel> = emptyList(),
    @Json(name = "source_status") val sourceStatus: F1SourceStatus? = null,
)
