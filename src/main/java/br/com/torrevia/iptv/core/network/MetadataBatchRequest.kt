/*
 * Wraps lookup items for one batch request; items has no default.
 */
package br.com.torrevia.iptv.core.network

data class MetadataBatchRequest(
    val items: List<MetadataLookupItem>
)
