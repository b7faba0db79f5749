/*
 * Immutable sync status snapshot: running flag, progress, message and error text.
 */
package br.com.torrevia.iptv.data.catalog

data class CatalogSyncState(
    val running: Boolean = false,
    val progress: Int = 0,
    val message: String = "",
    val error: String = ""
)
