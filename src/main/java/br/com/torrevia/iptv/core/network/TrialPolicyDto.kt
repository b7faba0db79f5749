/*
 * Trial policy values, with Kotlin defaults when built without arguments.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class TrialPolicyDto(
    val provider: String = "legacy",
    @Json(name = "duration_hours") val durationHours: Int = 72
)
