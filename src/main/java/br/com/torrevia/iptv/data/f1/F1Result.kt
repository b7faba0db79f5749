/*
 * Holds one entry of a session's results; every field after name has a default.
 */
package br.com.torrevia.iptv.data.f1

data class F1Result(
    val position: String,
    val name: String,
    val team: String = "",
    val time: String = "",
    val points: Double = 0.0,
)
