/*
 * Describes the reply to an update check, including current version code and name.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

/**
 * version is nullable and defaults to null; updateAvailable defaults to false.
 */
data class AppUpdateResponse(
    val ok: Boolean = false,
    @Json(name = "update_available") val updateAvailable: Boolean = false,
    @Json(name = "current_version_code") val currentVersionCode: Int = 0,
    @Json(name = "current_version_name") val currentVersionName: String = "",
    val version: AppUpdateVersionDto? = null
)
