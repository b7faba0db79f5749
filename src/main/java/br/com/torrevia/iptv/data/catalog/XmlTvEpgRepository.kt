/*
 * Looks up the programme airing now on a channel by downloading the provisioned server's XMLTV
 * guide, caching it on disk and parsing it into an in-memory map keyed by normalized channel id.
 * `current` is the entry point: it compares a fingerprint of server and username, and the age of
 * the map, against a memory TTL. When either is stale it takes a mutex, calls `ensureXml` to reuse
 * or refetch the disk file, then calls `parseCurrentPrograms` to rebuild the map. A failed
 * download falls back to the last cached file, and a failed parse leaves an empty map until the
 * next refresh.
 */
package br.com.torrevia.iptv.data.catalog

import android.content.Context
import android.util.Xml
import br.com.torrevia.iptv.core.model.EpgNow
import br.com.torrevia.iptv.core.model.IptvProvisioning
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

class XmlTvEpgRepository(
    context: Context,
    private val http: OkHttpClient,
) {
    /**
     * Files are named by fingerprint, so each server and username pair gets its own cached guide.
     */
    private val cacheDir = File(context.applicationContext.cacheDir, "torrevia_xmltv").apply { mkdirs() }
    private val mutex = Mutex()
    @Volatile private var loadedFingerprint = ""
    /**
     * Starting at 0 makes the first call's age exceed `MEMORY_TTL_MS`, forcing an initial load.
     */
    @Volatile private var loadedAt = 0L
    @Volatile private var currentPrograms: Map<String, EpgNow> = emptyMap()

    suspend fun current(p: IptvProvisioning, epgChannelId: String): EpgNow? = withContext(Dispatchers.IO) {
        if (!p.isXtreamReady || epgChannelId.isBlank()) return@withContext null
        val fp = fingerprint(p)
        val now = System.currentTimeMillis()
        if (loadedFingerprint != fp || now - loadedAt >= MEMORY_TTL_MS) {
            mutex.withLock {
                val freshNow = System.currentTimeMillis()
                // Re-checked under the lock so callers that queued behind a reload reuse its
                // result instead of loading again.
                if (loadedFingerprint != fp || freshNow - loadedAt >= MEMORY_TTL_MS) {
                    val file = ensureXml(p, fp)
                    // The map holds only programmes airing at `freshNow`, so it goes stale as time
                    // passes; the memory TTL bounds how long it is served.
                    currentPrograms = if (file != null && file.exists() && file.length() > 0L) {
                        runCatching { parseCurrentPrograms(file, freshNow) }.getOrDefault(emptyMap())
                    } else {
                        emptyMap()
                    }
                    // Recorded even when the map is empty, so a failed load is not retried until
                    // the TTL expires.
                    loadedFingerprint = fp
                    loadedAt = freshNow
                }
            }
        }
        // Normalized the same way as the keys written in `parseCurrentPrograms`.
        return@withContext currentPrograms[normalize(epgChannelId)]
    }

    private fun ensureXml(p: IptvProvisioning, fingerprint: String): File? {
        val final = File(cacheDir, "$fingerprint.xml")
        val now = System.currentTimeMillis()
        // A disk copy is reused only if it is non-empty, within the size cap and younger than
        // `DISK_TTL_MS`.
        if (final.exists() && final.length() in 1..MAX_XML_BYTES && now - final.lastModified() <= DISK_TTL_MS) return final

        val base = p.server.trimEnd('/')
        // If no valid URL can be built, any existing non-empty file is returned, even a stale one.
        val url = "$base/xmltv.php".toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("username", p.username)
            ?.addQueryParameter("password", p.password)
            ?.build()
            ?: return final.takeIf { it.exists() && it.length() > 0L }

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "TorreViaIPTV/1.0.11")
            .header("Accept-Encoding", "identity")
            .build()

        // Downloading to a temporary file and renaming afterwards means a partial or rejected
        // download never replaces the cached guide.
        val tmp = File(cacheDir, "$fingerprint.tmp")
        return runCatching {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("XMLTV HTTP ${response.code}")
                val body = response.body ?: throw IOException("XMLTV vazio")
                // `contentLength` is -1 when unknown, so this only rejects bodies that declare an
                // oversized length; the read loop enforces the cap otherwise.
                if (body.contentLength() > MAX_XML_BYTES) throw IOException("XMLTV maior que o limite")
                body.byteStream().use { input ->
                    tmp.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The cap is 35 × 1024 × 1024 = 36,700,160 bytes, counted as bytes are
                            // read.
                            if (total > MAX_XML_BYTES) throw IOException("XMLTV maior que o limite")
                            output.write(buffer, 0, read)
                        }
                        output.flush()
                    }
                }
            }
            // `renameTo` is not guaranteed to overwrite an existing target, so the old file is
            // removed first.
            if (final.exists()) final.delete()
            if (!tmp.renameTo(final)) throw IOException("Não foi possível finalizar o cache XMLTV")
            final
        }.getOrElse {
            // Download failed: keep serving the previously cached copy, if any.
            tmp.delete()
            final.takeIf { cached -> cached.exists() && cached.length() > 0L }
        }
    }

    /**
     * Keeps, per channel, the last programme in file order whose start is at or before `now` and
     * whose stop is after `now` or absent.
     */
    private fun parseCurrentPrograms(file: File, now: Long): Map<String, EpgNow> {
        val map = HashMap<String, EpgNow>(512)
        // The patterns are tried in order by `parseXmlTime`. They are built per call because
        // `SimpleDateFormat` instances are not safe to share across threads.
        val formats = arrayOf(
            SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).apply { isLenient = true },
            SimpleDateFormat("yyyyMMddHHmmssZ", Locale.ROOT).apply { isLenient = true },
            SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).apply { isLenient = true },
        )

        file.inputStream().use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, "UTF-8")
            var inProgramme = false
            var channel = ""
            var start = 0L
            var end = 0L
            var title = ""
            var desc = ""
            var currentTag: String? = null

            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "programme" -> {
                            inProgramme = true
                            title = ""
                            desc = ""
                            channel = parser.getAttributeValue(null, "channel") ?: ""
                            start = parseXmlTime(parser.getAttributeValue(null, "start").orEmpty(), formats)
                            end = parseXmlTime(parser.getAttributeValue(null, "stop").orEmpty(), formats)
                            currentTag = null
                            // With `now` at 20:30, a 20:00–21:00 programme is kept and a
                            // 20:00–20:30 one is dropped, because `end <= now`. A stop of 0
                            // (missing or unparseable) counts as open-ended.
                            if (channel.isBlank() || start <= 0L || start > now || (end > 0L && end <= now)) {
                                inProgramme = false
                            }
                        }
                        "title", "desc" -> currentTag = parser.name.takeIf { inProgramme }
                    }
                    // Text is appended because the parser can deliver one element's text as
                    // several `TEXT` events.
                    XmlPullParser.TEXT -> if (inProgramme) when (currentTag) {
                        "title" -> title += parser.text.orEmpty()
                        "desc" -> desc += parser.text.orEmpty()
                    }
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "programme" -> {
                            if (inProgramme) {
                                // A later matching programme for the same channel overwrites an
                                // earlier one.
                                map[normalize(channel)] = EpgNow(
                                    title = title.trim().ifBlank { "Programa" },
                                    description = desc.trim(),
                                    startMs = start,
                                    endMs = end,
                                )
                            }
                            inProgramme = false
                            currentTag = null
                        }
                        "title", "desc" -> currentTag = null
                    }
                }
                parser.next()
            }
        }
        return map
    }

    private fun parseXmlTime(raw: String, formatters: Array<SimpleDateFormat>): Long {
        // A result of 0 signals "no time"; callers treat it as an invalid start or an open-ended
        // stop.
        if (raw.isBlank()) return 0L
        val clean = raw.trim()
        formatters.forEach { formatter ->
            val ms = runCatching { formatter.parse(clean)?.time }.getOrNull()
            if (ms != null && ms > 0L) return ms
        }
        return 0L
    }

    /**
     * The password is excluded from the fingerprint, so a password change keeps the same cache
     * file and in-memory map.
     */
    private fun fingerprint(p: IptvProvisioning): String {
        val raw = "${p.server.trim().lowercase(Locale.ROOT)}|${p.username.trim()}"
        val digest = MessageDigest.getInstance("SHA-1").digest(raw.toByteArray())
        // Each byte becomes two hex digits, giving 40 characters for SHA-1.
        return digest.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
    }

    private fun normalize(value: String): String = value.trim().lowercase(Locale.ROOT)

    companion object {
        // 10 minutes for the in-memory map, 6 hours for the disk file, and 35 MiB as the download
        // cap.
        private const val MEMORY_TTL_MS = 10L * 60L * 1000L
        private const val DISK_TTL_MS = 6L * 60L * 60L * 1000L
        private const val MAX_XML_BYTES = 35L * 1024L * 1024L
    }
}
