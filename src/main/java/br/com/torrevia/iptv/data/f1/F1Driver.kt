package br.com.torrevia.iptv.data.f1

/**
 * One line of the drivers' standings; team is the team's display name.
 */
data class F1Driver(
    val position: Int,
    val name: String,
    val team: String = "",
    val points: Double = 0.0,
    val wins: Int = 0,
)
