/*
 * Cleans telemetry events and buffers them in a bounded in-memory queue that is guarded by one
 * lock. record trims and clamps each field and fills in the screen from the one last set by
 * setScreen. It also drops repeated player errors and evicts the oldest events when the queue is
 * full. takeBatch removes events from the front for sending, and toJson turns them into an array.
 * restore puts handed-back events ahead of newer ones. Location consent preferences and a
 * network-type label are separate helpers.
 */
package br.com.torrevia.iptv.core.telemetry

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayDeque
import kotlin.math.min

object Telemetry {
    /**
     * record evicts the oldest events at this size, and restore cuts the newest ones beyond it.
     */
    private const val MAX_QUEUE = 500
    private val lock = Any()
    private val queue = ArrayDeque<PendingTelemetryEvent>()
    /**
     * This is the screen last accepted by setScreen, and record uses it whenever the caller passes
     * a blank screen.
     */
    @Volatile private var currentScreen = ""
    private var screenStartedAtMs = SystemClock.elapsedRealtime()
    /**
     * These hold the signature and time of the last accepted player_error, and they are read and
     * written only under lock.
     */
    private var lastErrorSignature = ""
    private var lastErrorAtMs = 0L

    /**
     * This returns true if the preference has never been written.
     */
    fun locationConsent(context: Context): Boolean =
        context.getSharedPreferences("torrevia_privacy", Context.MODE_PRIVATE)
            .getBoolean("approximate_location", true)

    fun setLocationConsent(context: Context, enabled: Boolean) {
        context.getSharedPreferences("torrevia_privacy", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("approximate_location", enabled)
            .apply()
    }

    /**
     * For example, calling setScreen("home") and then setScreen("details") 3000 ms later records
     * screen_close for home with valueMs 3000, then screen_open for details. Repeating the current
     * screen records nothing.
     */
    fun setScreen(screen: String) {
        val safe = screen.safe(80)
        if (safe.isBlank() || safe == currentScreen) return
        val now = SystemClock.elapsedRealtime()
        if (currentScreen.isNotBlank()) {
            record(
                eventType = "screen_close",
                screen = currentScreen,
                valueMs = (now - screenStartedAtMs).coerceAtLeast(0)
            )
        }
        currentScreen = safe
        screenStartedAtMs = now
        record("screen_open", safe)
    }

    fun record(
        eventType: String,
        screen: String = "",
        contentType: String = "",
        contentKey: String = "",
        contentTitle: String = "",
        contentSubtitle: String = "",
        valueMs: Long? = null,
        positionMs: Long? = null,
        previousPositionMs: Long? = null,
        httpMethod: String = "",
        httpPath: String = "",
        httpStatus: Int? = null,
        errorCode: String = ""
    ) {
        // The type is cut to 60 characters, and a type that is blank after trimming records
        // nothing.
        val cleanType = eventType.safe(60)
        if (cleanType.isBlank()) return
        val event = PendingTelemetryEvent(
            eventType = cleanType,
            screen = screen.ifBlank { currentScreen }.safe(80),
            contentType = contentType.safe(40),
            contentKey = contentKey.safe(190),
            contentTitle = contentTitle.safe(255),
            contentSubtitle = contentSubtitle.safe(255),
            valueMs = valueMs?.coerceIn(0, 24 * 60 * 60 * 1000L),
            positionMs = positionMs?.coerceAtLeast(0),
            previousPositionMs = previousPositionMs?.coerceAtLeast(0),
            httpMethod = httpMethod.uppercase().safe(12),
            httpPath = httpPath.safePath(),
            httpStatus = httpStatus?.coerceIn(0, 999),
            errorCode = errorCode.safe(120)
        )
        synchronized(lock) {
            // Drop a repeated identical player error within 5 seconds
            if (cleanType == "player_error") {
                // For example, key "ch1", code "timeout" and no status give "ch1|timeout|0".
                // Dropped errors do not move lastErrorAtMs. With an identical error every 3 s,
                // those at 0 s and 6 s are kept and the one at 3 s is dropped.
                val signature = "${event.contentKey}|${event.errorCode}|${event.httpStatus ?: 0}"
                val now = SystemClock.elapsedRealtime()
                if (signature == lastErrorSignature && now - lastErrorAtMs < 5_000L) return
                lastErrorSignature = signature
                lastErrorAtMs = now
            }
            // Oldest events go first so the queue holds at most 500 including the new one.
            while (queue.size >= MAX_QUEUE) queue.removeFirst()
            queue.addLast(event)
        }
    }

    fun takeBatch(max: Int = 40): List<PendingTelemetryEvent> {
        // The limit is clamped, so takeBatch(0) takes up to 1 event and takeBatch(100) takes up to
        // 50.
        val limit = max.coerceIn(1, 50)
        synchronized(lock) {
            if (queue.isEmpty()) return emptyList()
            val result = ArrayList<PendingTelemetryEvent>(min(limit, queue.size))
            // Events are removed oldest first, and they leave the queue for good unless passed to
            // restore.
            repeat(min(limit, queue.size)) { result += queue.removeFirst() }
            return result
        }
    }

    /**
     * Restored events go first in their given order, ahead of everything still queued. For
     * example, 40 restored plus 480 queued makes 520, and the 20 newest queued events are dropped.
     */
    fun restore(events: List<PendingTelemetryEvent>) {
        if (events.isEmpty()) return
        synchronized(lock) {
            val combined = ArrayDeque<PendingTelemetryEvent>()
            events.forEach { combined.addLast(it) }
            queue.forEach { combined.addLast(it) }
            queue.clear()
            while (combined.size > MAX_QUEUE) combined.removeLast()
            combined.forEach { queue.addLast(it) }
        }
    }

    @Throws(JSONException::class)
    fun toJson(events: List<PendingTelemetryEvent>): String {
        val array = JSONArray()
        events.forEach { event ->
            array.put(JSONObject().apply {
                put("event_type", event.eventType)
                putIfNotBlank("screen", event.screen)
                putIfNotBlank("content_type", event.contentType)
                putIfNotBlank("content_key", event.contentKey)
                putIfNotBlank("content_title", event.contentTitle)
                putIfNotBlank("content_subtitle", event.contentSubtitle)
                event.valueMs?.let { put("value_ms", it) }
                event.positionMs?.let { put("position_ms", it) }
                event.previousPositionMs?.let { put("previous_position_ms", it) }
                putIfNotBlank("http_method", event.httpMethod)
                putIfNotBlank("http_path", event.httpPath)
                event.httpStatus?.let { put("http_status", it) }
                putIfNotBlank("error_code", event.errorCode)
            })
        }
        return array.toString()
    }

    /**
     * This returns "" when the service or capabilities are unavailable or anything throws, and
     * "offline" when there is no active network. Ethernet is tested before wifi, and wifi before
     * cellular, so a network with several transports reports the first match.
     */
    fun networkType(context: Context): String {
        return try {
            val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return ""
            val active = manager.activeNetwork ?: return "offline"
            val capabilities = manager.getNetworkCapabilities(active) ?: return ""
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
        } catch (_: Throwable) {
            ""
        }
    }

    private fun JSONObject.putIfNotBlank(key: String, value: String) {
        if (value.isNotBlank()) put(key, value)
    }

    /**
     * NUL characters become spaces and the text is trimmed before it is cut, so a cut result can
     * still end in whitespace.
     */
    private fun String.safe(max: Int): String = replace('\u0000', ' ')
        .trim()
        .take(max)

    private fun String.safePath(): String {
        if (isBlank()) return ""
        // For example, "/live/a?token=1#x" becomes "/live/a".
        val withoutQuery = substringBefore('?').substringBefore('#')
        return withoutQuery.safe(255)
    }
}
