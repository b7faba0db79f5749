/*
 * Status of a data source; Moshi reads checkedAt from the checked_at JSON key.
 */
package br.com.torrevia.iptv.data.f1

import com.squareup.moshi.Json

data class F1SourceStatus(
    val ok: Boolean = true,
    @Json(name = "checked_at") val checkedAt: String = "",
    val message: String = ""
)
