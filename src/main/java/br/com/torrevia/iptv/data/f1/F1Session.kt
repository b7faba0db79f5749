/*
 * Names one session, with an optional UTC start timestamp and a local date.
 */
package br.com.torrevia.iptv.data.f1

data class F1Session(
    val name: String,
    val at: String = "",
    val date: String = "",
)
