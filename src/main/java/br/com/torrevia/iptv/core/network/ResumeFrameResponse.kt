/*
 * Reports whether a resume frame request succeeded and whether it was saved.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ResumeFrameResponse(
    val ok: Boolean = false,
    val saved: Boolean = false,
)
