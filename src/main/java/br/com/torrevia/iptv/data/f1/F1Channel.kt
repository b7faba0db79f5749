package br.com.torrevia.iptv.data.f1

/**
 * A live channel of the account's catalog that shows F1; id is its live stream id.
 */
data class F1Channel(
    val id: String,
    val name: String = "",
)
