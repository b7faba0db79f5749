/*
 * Holds one public-network description as plain strings. Every field defaults to empty, so
 * NetworkProfile() means nothing was resolved.
 */
package br.com.torrevia.iptv.core.telemetry

data class NetworkProfile(
    val publicIp: String = "",
    val city: String = "",
    val region: String = "",
    val country: String = "",
    val countryCode: String = "",
    val latitude: String = "",
    val longitude: String = "",
    val timezone: String = "",
    val isp: String = "",
    val org: String = "",
    val asn: String = "",
)
