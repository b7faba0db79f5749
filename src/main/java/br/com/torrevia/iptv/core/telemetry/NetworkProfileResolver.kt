/*
 * Looks up the device's public IP, location and connection details from a web JSON service, and
 * keeps the last good answer in private SharedPreferences. resolve runs on the IO dispatcher and
 * returns the cache when it is under an hour old. Otherwise it parses a fresh response and stores
 * it through save if it has an IP. On any failure it falls back to cached at whatever age, then to
 * an all-empty profile.
 */
package br.com.torrevia.iptv.core.telemetry

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class NetworkProfileResolver(
    context: Context,
    private val http: OkHttpClient,
) {
    /**
     * The application context keeps the resolver from holding an Activity. This one preferences
     * file is read by cached and written by save.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("torrevia_network_profile", Context.MODE_PRIVATE)

    suspend fun resolve(force: Boolean = false): NetworkProfile = withContext(Dispatchers.IO) {
        val cachedAt = prefs.getLong(KEY_SAVED_AT, 0L)
        // The cache counts as fresh when it is younger than CACHE_MS: a profile saved 30 minutes
        // ago is returned, while one saved 61 minutes ago triggers a request. force skips only
        // this check, not the fallback to cached below.
        if (!force && cachedAt > 0L && System.currentTimeMillis() - cachedAt < CACHE_MS) {
            // cached returns null when no IP was stored, so a timestamp without data still falls
            // through to the network request.
            cached()?.let { return@withContext it }
        }
        // Any exception inside, including the error calls and I/O failures from execute, becomes
        // null through getOrNull instead of propagating to the caller.
        runCatching {
            val request = Request.Builder()
                .url("https://ipwho.is/?fields=success,ip,city,region,country,country_code,latitude,longitude,timezone,connection")
                .header("Accept", "application/json")
                .header("User-Agent", "TorreVia-TV")
                .build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                // A missing body becomes an empty string. JSONObject throws on that, so it counts
                // as a failed lookup.
                val root = JSONObject(response.body?.string().orEmpty())
                if (!root.optBoolean("success", false)) error("Consulta de rede indisponível")
                // An absent connection object is replaced by an empty one, so isp, org and asn
                // read as empty strings instead of failing.
                val connection = root.optJSONObject("connection") ?: JSONObject()
                val timezone = root.optJSONObject("timezone")
                NetworkProfile(
                    publicIp = root.optString("ip"),
                    city = root.optString("city"),
                    region = root.optString("region"),
                    country = root.optString("country"),
                    countryCode = root.optString("country_code"),
                    // JSON nulls are stored as empty strings
                    latitude = root.opt("latitude")?.toString().orEmpty().takeIf { it != "null" }.orEmpty(),
                    longitude = root.opt("longitude")?.toString().orEmpty().takeIf { it != "null" }.orEmpty(),
                    timezone = timezone?.optString("id").orEmpty(),
                    isp = connection.optString("isp"),
                    org = connection.optString("org"),
                    asn = connection.optString("asn"),
                )
            }
        }.getOrNull()?.takeIf { it.publicIp.isNotBlank() }?.also(::save)
            ?: cached()
            ?: NetworkProfile()
    }

    private fun cached(): NetworkProfile? {
        val ip = prefs.getString(KEY_IP, "").orEmpty()
        // A blank IP means nothing usable was saved, which matches resolve's rule of storing only
        // profiles that carry an IP.
        if (ip.isBlank()) return null
        return NetworkProfile(
            publicIp = ip,
            city = prefs.getString(KEY_CITY, "").orEmpty(),
            region = prefs.getString(KEY_REGION, "").orEmpty(),
            country = prefs.getString(KEY_COUNTRY, "").orEmpty(),
            countryCode = prefs.getString(KEY_COUNTRY_CODE, "").orEmpty(),
            latitude = prefs.getString(KEY_LATITUDE, "").orEmpty(),
            longitude = prefs.getString(KEY_LONGITUDE, "").orEmpty(),
            timezone = prefs.getString(KEY_TIMEZONE, "").orEmpty(),
            isp = prefs.getString(KEY_ISP, "").orEmpty(),
            org = prefs.getString(KEY_ORG, "").orEmpty(),
            asn = prefs.getString(KEY_ASN, "").orEmpty(),
        )
    }

    private fun save(profile: NetworkProfile) {
        // The timestamp is taken here, so the cache age counts from when the result was stored.
        // apply writes asynchronously.
        prefs.edit()
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .putString(KEY_IP, profile.publicIp)
            .putString(KEY_CITY, profile.city)
            .putString(KEY_REGION, profile.region)
            .putString(KEY_COUNTRY, profile.country)
            .putString(KEY_COUNTRY_CODE, profile.countryCode)
            .putString(KEY_LATITUDE, profile.latitude)
            .putString(KEY_LONGITUDE, profile.longitude)
            .putString(KEY_TIMEZONE, profile.timezone)
            .putString(KEY_ISP, profile.isp)
            .putString(KEY_ORG, profile.org)
            .putString(KEY_ASN, profile.asn)
            .apply()
    }

    companion object {
        private const val KEY_SAVED_AT = "saved_at"
        private const val KEY_IP = "ip"
        private const val KEY_CITY = "city"
        private const val KEY_REGION = "region"
        private const val KEY_COUNTRY = "country"
        private const val KEY_COUNTRY_CODE = "country_code"
        private const val KEY_LATITUDE = "latitude"
        private const val KEY_LONGITUDE = "longitude"
        private const val KEY_TIMEZONE = "timezone"
        private const val KEY_ISP = "isp"
        private const val KEY_ORG = "org"
        private const val KEY_ASN = "asn"
        /**
         * One hour: 60 × 60 × 1000 = 3,600,000 milliseconds.
         */
        private const val CACHE_MS = 60L * 60L * 1000L
    }
}
