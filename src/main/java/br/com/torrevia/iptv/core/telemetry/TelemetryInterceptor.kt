package br.com.torrevia.iptv.core.telemetry

import android.os.SystemClock
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Telemetry interceptor for OkHttp.
 *
 * Records an "api_request" event with latency and status for every request to our API host,
 * including requests that fail with an IOException. Calls to the telemetry endpoint itself are skipped.
 */
class TelemetryInterceptor(baseUrl: String) : Interceptor {
    /**
     * Empty when baseUrl does not parse, which makes every request pass through unrecorded.
     */
    private val apiHost: String = baseUrl.toHttpUrlOrNull()?.host.orEmpty()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val url = req.url
        val path = url.encodedPath

        val host = url.host

        // Host match ignores case; other hosts and the telemetry endpoint pass through untimed.
        if (apiHost.isBlank() || !host.equals(apiHost, ignoreCase = true) || path.endsWith("/telemetry_event.php")) {
            return chain.proceed(req)
        }

        // elapsedRealtime is monotonic, so wall-clock changes cannot skew the latency.
        val t0 = SystemClock.elapsedRealtime()
        return try {
            val resp = chain.proceed(req)
            val code = resp.code

            Telemetry.record(
                eventType = "api_request",
                httpMethod = req.method,
                httpPath = path,
                httpStatus = code,
                valueMs = SystemClock.elapsedRealtime() - t0
            )

            resp
        } catch (e: IOException) {
            // A failure records code 0 and only the exception class name, then rethrows so callers
            // still see the error.
            Telemetry.record(
                eventType = "api_request",
                httpMethod = req.method,
                httpPath = path,
                httpStatus = 0,
                valueMs = SystemClock.elapsedRealtime() - t0,
                errorCode = e.javaClass.simpleName
            )
            throw e
        }
    }
}
