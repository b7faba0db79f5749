/*
 * Holds one telemetry event's already-cleaned fields; optional strings default to empty and
 * optional numbers to null, which serialization later omits.
 */
package br.com.torrevia.iptv.core.telemetry

data class PendingTelemetryEvent(
    val eventType: String,
    val screen: String = "",
    val contentType: String = "",
    val contentKey: String = "",
    val contentTitle: String = "",
    val contentSubtitle: String = "",
    val valueMs: Long? = null,
    val positionMs: Long? = null,
    val previousPositionMs: Long? = null,
    val httpMethod: String = "",
    val httpPath: String = "",
    val httpStatus: Int? = null,
    val errorCode: String = ""
)
