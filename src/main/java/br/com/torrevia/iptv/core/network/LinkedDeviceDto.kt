/*
 * Describes one linked device read from JSON with Moshi, mapping snake_case keys onto fields.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * Every field has a default, so an absent key leaves an empty string, or 0 for appVersionCode.
 */
data class LinkedDeviceDto(
    @Json(name = "device_id") val deviceId: String = "",
    val name: String = "",
    val manufacturer: String = "",
    @Json(name = "android_version") val androidVersion: String = "",
    @Json(name = "app_version") val appVersion: String = "",
    @Json(name = "app_version_code") val appVersionCode: Int = 0,
    @Json(name = "last_seen_at") val lastSeenAt: String = "",
    @Json(name = "last_seen_display") val lastSeenDisplay: String = "",
    @Json(name = "last_ip") val lastIp: String = "",
    @Json(name = "short_id") val shortId: String = "",
)
