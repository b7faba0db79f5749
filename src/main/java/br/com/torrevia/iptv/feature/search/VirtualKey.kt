/*
 * Holds one virtual key as an id, a label and a value string.
 */
package br.com.torrevia.iptv.feature.search

internal data class VirtualKey(
    val id: String,
    val label: String,
    val value: String
)
