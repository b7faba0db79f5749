package br.com.torrevia.iptv.core.assets

import android.content.Context
import br.com.torrevia.iptv.core.network.NetworkFactory
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Keeps the portal's artwork (backgrounds, tiles, banners served by the backend) in a local cache,
 * so screens draw it from a file instead of downloading it again. Files no longer referenced are
 * removed by [PortalAssetRetentionPolicy].
 */
object PortalAssetStore {
    private val http: OkHttpClient by lazy { OkHttpClient() }

    fun isPortalAsset(url: String): Boolean {
        val host = url.trim().toHttpUrlOrNull()?.host ?: return false
        return host.equals(NetworkFactory.baseUrl.toHttpUrlOrNull()?.host, ignoreCase = true)
    }

    /** The cached file for a portal URL, or the URL itself while it is not cached. */
    fun modelIfReady(context: Context, url: String): Any? = when {
        url.isBlank() -> null
        isPortalAsset(url) -> localFile(context, url) ?: url
        else -> url
    }

    fun localFile(context: Context, url: String): File? = fileFor(context, url).takeIf { it.isFile && it.length() > 0L }

    /** Downloads the asset into the cache; null when the download fails. */
    fun ensureLocal(context: Context, url: String): File? {
        localFile(context, url)?.let { return it }
        val target = fileFor(context, url)
        val partial = File(target.parentFile, target.name + ".part")
        return runCatching {
            target.parentFile?.mkdirs()
            http.newCall(Request.Builder().url(url.trim()).build()).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                partial.outputStream().use { output -> response.body!!.byteStream().copyTo(output) }
            }
            check(partial.length() > 0L && partial.renameTo(target))
            target
        }.onFailure { partial.delete() }.getOrNull()
    }

    /** Caches the portal assets the current state uses and drops the ones it no longer does. */
    suspend fun prefetchCurrent(context: Context, urls: List<String>) = withContext(Dispatchers.IO) {
        val portalUrls = urls.map { it.trim() }.filter { it.isNotBlank() && isPortalAsset(it) }.distinct()
        portalUrls.forEach { ensureLocal(context, it) }
        val activeNames = portalUrls.map { fileFor(context, it).name }.toSet()
        val now = System.currentTimeMillis()
        directory(context).listFiles()?.forEach { file ->
            if (PortalAssetRetentionPolicy.canDelete(file.name, file.lastModified(), now, activeNames)) file.delete()
        }
    }

    private fun directory(context: Context) = File(context.cacheDir, "portal_assets")

    private fun fileFor(context: Context, url: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.trim().toByteArray())
        return File(directory(context), digest.joinToString("") { "%02x".format(it) })
    }
}
