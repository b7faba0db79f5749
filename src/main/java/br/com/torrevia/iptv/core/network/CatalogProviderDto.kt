/*
 * Pairs a provider key with a mapping version, read from the mapping_version JSON key.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class CatalogProviderDto(
    val key: String = "",
    @Json(name = "mapping_version") val mappingVersion: String = "",
)
